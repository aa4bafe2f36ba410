/*
 * Keeps a scheduled backup callback in line with the automatic backup setting. Injecting the event
 * manager and the settings manager registers this object as a listener on both, and start reads
 * the stored or default setting and schedules it. When that setting changes, settingsChanged
 * cancels the old task, schedules the new one and dispatches an
 * AutomaticBackupScheduleChangeEvent. handleEvent receives such events and stores the carried
 * setting in automaticBackupSetting, the cached state that later comparisons and cancellations
 * rely on.
 */
package com.g1.dcg.graph.schedule;

import com.g1.dcg.graph.settings.Setting;
import com.g1.dcg.graph.settings.SettingType;
import com.g1.dcg.graph.settings.SettingsChangeEvent;
import com.g1.dcg.graph.settings.SettingsChangedListener;
import com.g1.dcg.graph.settings.SettingsManager;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class AutomaticBackupScheduleManager implements SettingsChangedListener, ProductEventListener {

    private static final Log log = LogFactory.getLog(AutomaticBackupScheduleManager.class);

    private ProductEventManager productEventManager;
    private SettingsManager settingsManager;
    private ProductScheduleManager productScheduleManager;

    /**
     * Last known setting, including its scheduler task id; null until start or a received event
     * sets it.
     */
    private AutomaticBackupSetting automaticBackupSetting;

    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
        if (this.productEventManager != null) {
            this.productEventManager.registerListener(AutomaticBackupScheduleChangeEvent.class, this);
        }
    }
    public void setSettingsManager(SettingsManager settingsManager) {
        // addSettingsChangeListener is called on the argument itself, so a null manager throws
        // here.
        settingsManager.addSettingsChangeListener(this, SETTING_TYPES);
        this.settingsManager = settingsManager;
    }
    public void setProductScheduleManager(ProductScheduleManager productScheduleManager) {
        this.productScheduleManager = productScheduleManager;
    }

    public static final String AUTOMATIC_BACKUPS = "automaticBackups";

    private static final SettingType SETTING_AUTOMATIC_BACKUPS =
            new SettingType(AUTOMATIC_BACKUPS, AutomaticBackupSettingDataType.getInstance(), new AutomaticBackupSetting());

    /**
     * Only the automatic backup type is watched, and its default value is a disabled
     * AutomaticBackupSetting.
     */
    private static final SettingType[] SETTING_TYPES = {SETTING_AUTOMATIC_BACKUPS};

    public void start() {
        AutomaticBackupSetting newSetting = (AutomaticBackupSetting)settingsManager.getOrSetDefaultSetting(SETTING_AUTOMATIC_BACKUPS).value;
        // start sets the cache directly, without dispatching an event.
        this.automaticBackupSetting = checkScheduleBackup(newSetting);
    }

    /**
     * Listen for changes to settings and reschedule the backup when its setting changes.
     */
    @Override
    public void settingsChanged(List<Setting> settings) {
        for(Setting s : settings) {
            if(s.key.equals(AUTOMATIC_BACKUPS)) {
                AutomaticBackupSetting newSetting = (AutomaticBackupSetting)s.value;
                // equals ignores taskId, so only a real change of schedule, mode or enabled state
                // reschedules. Otherwise the current task id is copied onto the incoming value so
                // that it is not lost.
                if(!newSetting.equals(this.automaticBackupSetting)) {
                    cancelCallback();
                    newSetting = checkScheduleBackup(newSetting);
                } else {
                    newSetting.setTaskId(this.automaticBackupSetting.getTaskId());
                }
                // Propagate the changed element through the event
                s.value = newSetting;
                // The cache itself changes only in handleEvent, when such an event is received.
                dispatchChangeEvent(new AutomaticBackupScheduleChangeEvent(s));
            }
        }
    }

    private void dispatchChangeEvent(SettingsChangeEvent event) {
        try {
            // A dispatch failure becomes unchecked, so settingsChanged stops at the failing
            // setting.
            productEventManager.dispatchSynch(event);
        } catch (ProductEventException e) {
            throw new RuntimeException("Failed dispatching event: " + event.toString() + ": " + ExceptionUtil.getMessage(e), e);
        }
    }

    @Override
    public void handleEvent(Serializable serializable) {
        // Other event types are ignored.
        if(serializable instanceof AutomaticBackupScheduleChangeEvent) {
            AutomaticBackupScheduleChangeEvent event = (AutomaticBackupScheduleChangeEvent)serializable;
            refreshSettings(event);
        }
    }

    /**
     * Store the backup setting carried by the change event.
     * @param event
     */
    private void refreshSettings(SettingsChangeEvent event) {
        for(Setting s : event.getSettings()) {
            if(s.key.equals(AUTOMATIC_BACKUPS)) {
                // Only the first automatic backup entry in the event is taken.
                this.automaticBackupSetting = (AutomaticBackupSetting)s.value;
                break;
            }
        }
    }

    private void cancelCallback() {
        if(this.automaticBackupSetting != null) {
            String taskId = this.automaticBackupSetting.getTaskId();
            // Nothing is cancelled when there is no cached setting or its task id is empty. A
            // scheduler error is only logged, so rescheduling still goes ahead.
            if(!StringUtils.isEmpty(taskId)) {
                try {
                    productScheduleManager.deleteScheduledCallback(taskId);
                } catch (ScheduleException e) {
                    log.warn("Exception while cancelling scheduled automatic backup: " + this.automaticBackupSetting, e);
                }
            }
        }
    }

    /**
     * Add a scheduled callback if the automatic backup is enabled
     * and store the schedule Id in the setting.
     * @param newSetting
     */
    private AutomaticBackupSetting checkScheduleBackup(AutomaticBackupSetting newSetting) {
        if(newSetting.isEnabled()) {
            ScheduleCondition schedule = newSetting.buildNextScheduleCondition();
            try {
                // The setting itself travels as the callback payload.
                String id = productScheduleManager.scheduleCallback("NA.BackupScheduleCallback", schedule, newSetting);
                newSetting.setTaskId(id);
            } catch (ScheduleException e) {
                // On failure the setting is returned without a new task id; a disabled setting is
                // also returned unscheduled.
                log.warn("Exception while scheduling automatic backup: " + newSetting, e);
            }
        }
        return newSetting;
    }
}
