/*
 * Supplies the VisibleScreenTracker by delegating to MessagingModule. get() and the static helper
 * share one path through d5.a.p.
 */
package zendesk.messaging.android.internal.di;

import d5.a;

import dagger.internal.b_2;

import zendesk.messaging.android.internal.VisibleScreenTracker;

public final class MessagingModule_ScreenTracker$zendesk_messaging_messaging_androidFactory implements b_2 {

    /**
     * The module is the factory's only state and is fixed at construction.
     */
    private final MessagingModule module;

    public MessagingModule_ScreenTracker$zendesk_messaging_messaging_androidFactory(MessagingModule module) {
        this.module = module;
    }

    public static MessagingModule_ScreenTracker$zendesk_messaging_messaging_androidFactory create(MessagingModule module) {
        return new MessagingModule_ScreenTracker$zendesk_messaging_messaging_androidFactory(module);
    }

    /**
     * Asks the module for a tracker on each call, so any reuse of one instance depends on the
     * module method, not on this factory.
     */
    public static VisibleScreenTracker screenTracker$zendesk_messaging_messaging_android(MessagingModule instance) {
        VisibleScreenTracker tracker = instance.screenTracker$zendesk_messaging_messaging_android();
        a.p(tracker);
        return tracker;
    }

    @Override
    public VisibleScreenTracker get() {
        return screenTracker$zendesk_messaging_messaging_android(module);
    }
}
