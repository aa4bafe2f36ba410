/*
 * Stand-in for the host platform's schedule manager: runs the callbacks, known by the names the
 * host registers them under, on their cron schedules with a JDK scheduler in this process.
 */
package com.pb.spectrum.api.scheduling;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.support.CronExpression;

public class ProductScheduleManager {

    private static final Log log = LogFactory.getLog(ProductScheduleManager.class);

    private static final int DAY_OF_WEEK_FIELD = 5;
    // A day number that is not a step ("/2") or an occurrence ("#3").
    private static final Pattern DAY_NUMBER = Pattern.compile("(?<![/#\\d])(\\d+)");

    private final Map<String, ScheduleCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<String, ScheduledTask> tasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "ProductScheduleManager");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The callbacks that schedules may name, by name.
     */
    public void setCallbacks(Map<String, ScheduleCallback> callbacks) {
        this.callbacks.putAll(callbacks);
    }

    /**
     * Runs the named callback with the given context at each time the condition's cron expression
     * gives, from its start date on, and answers the id that cancels it.
     */
    public String scheduleCallback(String callbackName, ScheduleCondition condition, Serializable context)
            throws ScheduleException {
        ScheduleCallback callback = callbacks.get(callbackName);
        if (callback == null) {
            throw new ScheduleException("No schedule callback named " + callbackName);
        }
        if (condition == null || condition.getCronExpression() == null) {
            throw new ScheduleException("No cron expression given for " + callbackName);
        }
        CronExpression cron;
        try {
            cron = CronExpression.parse(toSpringCron(condition.getCronExpression()));
        } catch (IllegalArgumentException e) {
            throw new ScheduleException("Invalid cron expression for " + callbackName + ": "
                    + condition.getCronExpression(), e);
        }
        LocalDateTime notBefore = condition.getStartDate() == null ? LocalDateTime.now()
                : LocalDateTime.ofInstant(condition.getStartDate().toInstant(), ZoneId.systemDefault());
        String id = callbackName + ":" + UUID.randomUUID();
        ScheduledTask task = new ScheduledTask(callbackName, callback, cron, context);
        tasks.put(id, task);
        if (!task.scheduleAfter(notBefore.minusSeconds(1))) {
            tasks.remove(id);
            throw new ScheduleException("Cron expression for " + callbackName + " never fires: "
                    + condition.getCronExpression());
        }
        return id;
    }

    public void deleteScheduledCallback(String id) throws ScheduleException {
        ScheduledTask task = tasks.remove(id);
        if (task == null) {
            throw new ScheduleException("No scheduled callback with id " + id);
        }
        task.cancel();
    }

    /**
     * The schedules count days of week from 1 for Sunday; Spring's cron counts from 0 for Sunday.
     */
    private static String toSpringCron(String expression) {
        String[] fields = expression.trim().split("\\s+");
        if (fields.length > DAY_OF_WEEK_FIELD) {
            Matcher matcher = DAY_NUMBER.matcher(fields[DAY_OF_WEEK_FIELD]);
            StringBuffer dayOfWeek = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(dayOfWeek, String.valueOf(Integer.parseInt(matcher.group(1)) - 1));
            }
            matcher.appendTail(dayOfWeek);
            fields[DAY_OF_WEEK_FIELD] = dayOfWeek.toString();
        }
        return String.join(" ", fields);
    }

    private class ScheduledTask implements Runnable {
        private final String callbackName;
        private final ScheduleCallback callback;
        private final CronExpression cron;
        private final Serializable context;
        private LocalDateTime fireTime;
        private ScheduledFuture<?> future;
        private boolean cancelled;

        ScheduledTask(String callbackName, ScheduleCallback callback, CronExpression cron, Serializable context) {
            this.callbackName = callbackName;
            this.callback = callback;
            this.cron = cron;
            this.context = context;
        }

        synchronized boolean scheduleAfter(LocalDateTime after) {
            if (cancelled) {
                return false;
            }
            fireTime = cron.next(after);
            if (fireTime == null) {
                return false;
            }
            long delay = fireTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    - Instant.now().toEpochMilli();
            future = executor.schedule(this, Math.max(0, delay), TimeUnit.MILLISECONDS);
            return true;
        }

        synchronized void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public void run() {
            try {
                callback.callback(context);
            } catch (RuntimeException e) {
                log.error("Scheduled callback " + callbackName + " failed", e);
            }
            synchronized (this) {
                LocalDateTime now = LocalDateTime.now();
                scheduleAfter(fireTime.isAfter(now) ? fireTime : now);
            }
        }
    }
}
