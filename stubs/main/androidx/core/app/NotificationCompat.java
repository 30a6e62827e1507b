/*
 * Stand-in for androidx.core's NotificationCompat (androidx.core is not served on Maven Central).
 * The SDK names only the Builder type, as a field that is never assigned.
 */
package androidx.core.app;

/**
 * Empty here, unlike androidx's NotificationCompat, whose Builder has constructors and setters.
 */
public class NotificationCompat {

    public static class Builder {
    }
}
