/*
 * Gathers SettingsReaders and the union of the setting names they need. Each poll fetches those
 * names in one background GetSettingsTask. When the task finishes, the same Settings goes to every
 * reader in the order the readers were added.
 */
package com.calvotro.register.settings;

import android.content.Context;

import com.calvotro.common2.settings.GetSettingsTask;
import com.calvotro.common2.settings.Settings;
import com.calvotro.sdk.v3.merchant.SettingName;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsMonitor {
    private List<SettingsReader> readers = new CopyOnWriteArrayList<>();
    /**
     * An EnumSet keeps each name once and iterates in enum order.
     */
    private Set<SettingName> settingNames = EnumSet.noneOf(SettingName.class);
    private Context context;

    public SettingsMonitor(Context context) {
        this.context = context;
    }

    public void addSettingsReader(SettingsReader reader) {
        this.readers.add(reader);
        this.settingNames.addAll(reader.getRequiredSettings());
    }

    String[] getSettingNames() {
        String names[] = new String[this.settingNames.size()];
        int i = 0;
        for (SettingName name : this.settingNames) {
            names[i++] = name.name();
        }

        return names;
    }

    public void poll() {
        // Taken before the task starts; a CopyOnWriteArrayList iterator is a snapshot, so readers
        // added during a poll wait for the next poll.
        final Iterator<SettingsReader> iterator = this.readers.iterator();

        new GetSettingsTask(this.context, GetSettingsTask.Level.ANY) {
            @Override
            protected void onSafePostExecute(Settings settings) {
                for (; iterator.hasNext();) {
                    iterator.next().readSettings(settings);
                }
            }
        }.execute(this.getSettingNames());
    }
}
