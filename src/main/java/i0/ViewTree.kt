/*
 * Walks an Android view hierarchy lazily, yielding the root and then every descendant in
 * depth-first pre-order by recursing over each ViewGroup's children.
 */
package i0

fun descendants(root: android.view.View): Sequence<android.view.View> = sequence {
    yield(root)
    if (root is android.view.ViewGroup) {
        yieldAll(root.childrenOf())
    }
}

// Depth-first: each child is yielded before its own descendants
private fun android.view.ViewGroup.childrenOf(): Sequence<android.view.View> = sequence {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        yield(child)
        if (child is android.view.ViewGroup) {
            yieldAll(child.childrenOf())
        }
    }
}
