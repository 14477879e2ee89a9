/*
 * Collects one-line static factories that build Android notification styles, messages, channels
 * and channel groups, job work items and an AudioTrack builder, plus a setter for a
 * Configuration's color mode. Each method passes its arguments unchanged to one platform
 * constructor or field and keeps no state, so calls can come in any order.
 */
package adapter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.Person;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioTrack;

public final class c$b$$ExternalSyntheticApiModelOutline0 {
    public static Notification.DecoratedCustomViewStyle m() {
        return new Notification.DecoratedCustomViewStyle();
    }

    /**
     * These overloads differ only in the sender type, a Person here and a CharSequence in the
     * next; the long is passed on as the message timestamp.
     */
    public static Notification.MessagingStyle.Message m(CharSequence charSequence, long j, Person person) {
        return new Notification.MessagingStyle.Message(charSequence, j, person);
    }

    public static Notification.MessagingStyle.Message m(CharSequence charSequence, long j, CharSequence charSequence2) {
        return new Notification.MessagingStyle.Message(charSequence, j, charSequence2);
    }

    public static Notification.MessagingStyle m(Person person) {
        return new Notification.MessagingStyle(person);
    }

    public static Notification.MessagingStyle m(CharSequence charSequence) {
        return new Notification.MessagingStyle(charSequence);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static NotificationChannelGroup m(String str, CharSequence charSequence) {
        return new NotificationChannelGroup(str, charSequence);
    }

    public static JobWorkItem m(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static AudioTrack.Builder m_3() {
        return new AudioTrack.Builder();
    }

    public static void m_4() {
    }

    /**
     * Writes the field on the given object in place; nothing is returned or copied.
     */
    public static void m(Configuration configuration, int i) {
        configuration.colorMode = i;
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }
}
