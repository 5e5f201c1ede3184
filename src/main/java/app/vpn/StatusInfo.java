package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class StatusInfo {
    public final ConnectionState status;
    public final String message;
    public final String errorMessage;
    public final String retryInfo;
    public final String serverName;
    public final int serverPort;
    public final String protocol;
    public final String localIp;
    /**
     * bytesIn and bytesOut are running totals as passed to StatusManager.updateTraffic, not
     * per-interval deltas.
     */
    public final long bytesIn;
    public final long bytesOut;
    public final boolean obfuscation;
    public final String country;
    public final String countryFlag;
    public final String publicIp;


    public StatusInfo() {
        this(ConnectionState.DISCONNECTED, "", "", "", "", 0, "", "", 0L, 0L, false, "", "", "");
    }

    /**
     * The nine string fields are rejected when null by checkNotNullParameter; status and the
     * numeric and boolean fields are not checked here.
     */
    public StatusInfo(ConnectionState status, String message, String errorMessage, String retryInfo, String serverName, int serverPort, String protocol, String localIp, long bytesIn, long bytesOut, boolean obfuscation, String country, String countryFlag, String publicIp) {
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        Intrinsics.checkNotNullParameter(retryInfo, "retryInfo");
        Intrinsics.checkNotNullParameter(serverName, "serverName");
        Intrinsics.checkNotNullParameter(protocol, "protocol");
        Intrinsics.checkNotNullParameter(localIp, "localIp");
        Intrinsics.checkNotNullParameter(country, "country");
        Intrinsics.checkNotNullParameter(countryFlag, "countryFlag");
        Intrinsics.checkNotNullParameter(publicIp, "publicIp");
        this.status = status;
        this.message = message;
        this.errorMessage = errorMessage;
        this.retryInfo = retryInfo;
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.protocol = protocol;
        this.localIp = localIp;
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
        this.obfuscation = obfuscation;
        this.country = country;
        this.countryFlag = countryFlag;
        this.publicIp = publicIp;
    }

    // Each set bit of mask keeps the matching field of self instead of the given value.
    public static StatusInfo copy(StatusInfo self, ConnectionState status, String message, String errorMessage, String retryInfo, String serverName, int serverPort, String protocol, String localIp, long bytesIn, long bytesOut, boolean obfuscation, String country, String countryFlag, String publicIp, int mask) {
        // Bit values follow field order, from 1 for status up to 8192 for publicIp. For example,
        // mask 16368 has bits 16 to 8192 set, so only status, message, errorMessage and retryInfo
        // come from the arguments and the other ten fields come from self; the ignored arguments
        // may be null.
        ConnectionState newStatus = (mask & 1) != 0 ? self.status : status;
        String newMessage = (mask & 2) != 0 ? self.message : message;
        String newErrorMessage = (mask & 4) != 0 ? self.errorMessage : errorMessage;
        String newRetryInfo = (mask & 8) != 0 ? self.retryInfo : retryInfo;
        String newServerName = (mask & 16) != 0 ? self.serverName : serverName;
        int newServerPort = (mask & 32) != 0 ? self.serverPort : serverPort;
        String newProtocol = (mask & 64) != 0 ? self.protocol : protocol;
        String newLocalIp = (mask & 128) != 0 ? self.localIp : localIp;
        long newBytesIn = (mask & 256) != 0 ? self.bytesIn : bytesIn;
        long newBytesOut = (mask & 512) != 0 ? self.bytesOut : bytesOut;
        boolean newObfuscation = (mask & 1024) != 0 ? self.obfuscation : obfuscation;
        String newCountry = (mask & 2048) != 0 ? self.country : country;
        String newCountryFlag = (mask & 4096) != 0 ? self.countryFlag : countryFlag;
        String newPublicIp = (mask & 8192) != 0 ? self.publicIp : publicIp;
        // Null checks run after merging, so a null argument is accepted only when its bit is set
        // and self supplies the value; status is checked here although the constructor does not
        // check it.
        Intrinsics.checkNotNullParameter(newStatus, "status");
        Intrinsics.checkNotNullParameter(newMessage, "message");
        Intrinsics.checkNotNullParameter(newErrorMessage, "errorMessage");
        Intrinsics.checkNotNullParameter(newRetryInfo, "retryInfo");
        Intrinsics.checkNotNullParameter(newServerName, "serverName");
        Intrinsics.checkNotNullParameter(newProtocol, "protocol");
        Intrinsics.checkNotNullParameter(newLocalIp, "localIp");
        Intrinsics.checkNotNullParameter(newCountry, "country");
        Intrinsics.checkNotNullParameter(newCountryFlag, "countryFlag");
        Intrinsics.checkNotNullParameter(newPublicIp, "publicIp");
        return new StatusInfo(newStatus, newMessage, newErrorMessage, newRetryInfo, newServerName, newServerPort, newProtocol, newLocalIp, newBytesIn, newBytesOut, newObfuscation, newCountry, newCountryFlag, newPublicIp);
    }

    /**
     * Compares every field: status by reference through !=, strings through areEqual, and the
     * numeric and boolean fields by value.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StatusInfo)) {
            return false;
        }
        StatusInfo statusInfo = (StatusInfo) other;
        if (this.status != statusInfo.status) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, statusInfo.message) || !Intrinsics.areEqual(this.errorMessage, statusInfo.errorMessage) || !Intrinsics.areEqual(this.retryInfo, statusInfo.retryInfo) || !Intrinsics.areEqual(this.serverName, statusInfo.serverName)) {
            return false;
        }
        if (this.serverPort != statusInfo.serverPort) {
            return false;
        }
        if (!Intrinsics.areEqual(this.protocol, statusInfo.protocol)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.localIp, statusInfo.localIp)) {
            return false;
        }
        if (this.bytesIn != statusInfo.bytesIn) {
            return false;
        }
        if (this.bytesOut != statusInfo.bytesOut) {
            return false;
        }
        if (this.obfuscation != statusInfo.obfuscation) {
            return false;
        }
        if (!Intrinsics.areEqual(this.country, statusInfo.country)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.countryFlag, statusInfo.countryFlag)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.publicIp, statusInfo.publicIp)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash, in field
        // order, with int overflow wrapping silently.
        int hashCode = ((((((((((((this.status.hashCode() * 31) + this.message.hashCode()) * 31) + this.errorMessage.hashCode()) * 31) + this.retryInfo.hashCode()) * 31) + this.serverName.hashCode()) * 31) + Integer.hashCode(this.serverPort)) * 31) + this.protocol.hashCode()) * 31;
        int hashCode2 = (hashCode + this.localIp.hashCode()) * 31;
        // Long.hashCode folds each 64-bit counter to an int by XOR of its two halves, e.g. 1L<<32
        // hashes to 1.
        int hashCode3 = (((((((hashCode2 + Long.hashCode(this.bytesIn)) * 31) + Long.hashCode(this.bytesOut)) * 31) + Boolean.hashCode(this.obfuscation)) * 31) + this.country.hashCode()) * 31;
        return ((hashCode3 + this.countryFlag.hashCode()) * 31) + this.publicIp.hashCode();
    }

    public String toString() {
        // Lists all fourteen fields as name=value pairs in declaration order.
        return "StatusInfo(status=" + this.status + ", message=" + this.message + ", errorMessage=" + this.errorMessage + ", retryInfo=" + this.retryInfo + ", serverName=" + this.serverName + ", serverPort=" + this.serverPort + ", protocol=" + this.protocol + ", localIp=" + this.localIp + ", bytesIn=" + this.bytesIn + ", bytesOut=" + this.bytesOut + ", obfuscation=" + this.obfuscation + ", country=" + this.country + ", countryFlag=" + this.countryFlag + ", publicIp=" + this.publicIp + ")";
    }
}
