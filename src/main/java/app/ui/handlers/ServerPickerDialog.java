/*
 * Builds the bottom-sheet state for picking a server: the ranked server list, the selected id, a
 * status text and an action button's visibility and enabled state. The constructor resolves the
 * sheet theme from the activity, creates the sheet and copies the list, regrouped so personal
 * servers come first. Header rows are plain JSONObjects holding only a "_header" key, mixed into
 * the same items list as the servers, so code reading items must tell the two apart.
 * refreshControls pushes statusText and the button flags onto the views and skips any view that is
 * still null.
 */
package app.ui.handlers;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.milelia.android.R;
import net.milelia.android.ui.MainActivity;

import org.json.JSONObject;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Bottom-sheet server picker; personal servers are listed first under their own header.
 */
public final class ServerPickerDialog {
  public ServerListAdapter adapter;
  public TextView titleView;
  public ImageButton actionButton;
  /**
   * Starts as null; nothing in this class assigns it.
   */
  public Function0 pendingChoice;
  public final Context context;
  public Integer selectedId;
  public final Function1 callback;
  public final Function0 defaultChoice;
  public final BottomSheetDialog dialog;
  public final ArrayList<JSONObject> items;
  public String statusText;
  public boolean buttonVisible;
  public boolean buttonEnabled;
  public final int okColor;
  public final int warnColor;
  public final int errorColor;
  public final int scrimColor;
  public final int neutralColor;

  /**
   * ranked must hold only JSONObjects; groupPersonalFirst casts every element and fails otherwise.
   */
  public ServerPickerDialog(MainActivity context, List ranked, Integer initialSelectedId, Function1 callback, Function0 defaultChoice) {
    this.context = context;
    this.selectedId = initialSelectedId;
    this.callback = callback;
    // The callback is wrapped in a new Function0 that calls defaultChoice.invoke, so the stored
    // object is not the one passed in.
    this.defaultChoice = defaultChoice::invoke;
    TypedValue bottomSheetTheme = new TypedValue();
    int themeId;
    // The theme's own bottom-sheet style is used when the attribute resolves; otherwise the design
    // library's light bottom-sheet theme.
    if (context.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, bottomSheetTheme, true)) {
      themeId = bottomSheetTheme.resourceId;
    } else {
      themeId = R.style.Theme_Design_Light_BottomSheetDialog;
    }

    BottomSheetDialog sheet = new BottomSheetDialog(context, themeId);
    this.dialog = sheet;
    // The grouped list is copied into a new ArrayList, so edits to items never touch the caller's
    // list, even when grouping returns ranked unchanged.
    this.items = new ArrayList<>(this.groupPersonalFirst(ranked));
    this.statusText = "";
    this.buttonVisible = true;
    this.buttonEnabled = true;
    // The colours are parsed once here from fixed ARGB strings, so drawing code reuses the ints
    // instead of parsing each time.
    this.okColor = Color.parseColor("#4CAF50");
    this.warnColor = Color.parseColor("#FF9800");
    this.errorColor = Color.parseColor("#F44336");
    this.scrimColor = Color.parseColor("#33000000");
    this.neutralColor = Color.parseColor("#808080");
  }

  public final void refreshControls() {
    TextView title = this.titleView;
    if (title != null) {
      title.setText(this.statusText);
    }

    View button = this.actionButton;
    if (button != null) {
      button.setVisibility(this.buttonVisible ? View.VISIBLE : View.GONE);
      button.setEnabled(this.buttonEnabled);
      float alpha;
      if (this.buttonEnabled) {
        alpha = 1.0F;
      } else {
        // A disabled button is drawn at 38% opacity while still being shown.
        alpha = 0.38F;
      }

      button.setAlpha(alpha);
    }
  }

  /**
   * For example, [A personal, B, C personal] becomes [personal header, A, C, other header, B],
   * keeping the ranked order within each group.
   */
  public final List groupPersonalFirst(List ranked) {
    try {
      ArrayList personals = new ArrayList();
      Iterator iterator = ranked.iterator();

      while (iterator.hasNext()) {
        Object element = iterator.next();
        JSONObject server = (JSONObject) element;
        if (server.optBoolean("personal", false)) {
          personals.add(element);
        }
      }

      // With no personal servers, the same list object comes back with no headers.
      if (personals.isEmpty()) {
        return ranked;
      } else {
        ArrayList others = new ArrayList();
        Iterator otherIterator = ranked.iterator();

        while (otherIterator.hasNext()) {
          Object element = otherIterator.next();
          JSONObject server = (JSONObject) element;
          if (!server.optBoolean("personal", false)) {
            others.add(element);
          }
        }

        // The capacity leaves room for the two header rows.
        ArrayList result = new ArrayList(ranked.size() + 2);
        result.add((new JSONObject()).put("_header", this.context.getString(R.string.section_personal)));
        result.addAll(personals);
        // When every server is personal, only the personal header is added.
        if (!((Collection) others).isEmpty()) {
          result.add((new JSONObject()).put("_header", this.context.getString(R.string.section_other)));
          result.addAll(others);
        }

        return result;
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows the checked JSONException from JSONObject.put without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
