/*
 * Tracks a tree of running activities and routes their lifecycle events and published events to
 * listener objects whose methods carry EventListener or Canceller annotations. A root comes from
 * newMonitor, and each monitor allows one open child at a time, made by newSubMonitor or run. A
 * child starts at once and detaches from its parent when closed, cancelled or failed. Events
 * travel along the chain of monitors between the origin and the root, and Inject fields and
 * listener parameters are filled by reflection from the origin's activities. Cancel checks always
 * start at the root and walk the whole tree.
 */
package org.tmatesoft.util.event;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiPredicate;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.util.error.GxCancelException;
import org.tmatesoft.util.error.GxException;

public class GxProgressMonitor implements AutoCloseable {

    /**
     * The ROOT activity is left out of getActivities, and a non-wrapper root fires started and
     * finished events.
     */
    public static GxProgressMonitor newMonitor(Object... listeners) {
        return newMonitor(GxActivity.ROOT, listeners);
    }

    @NotNull
    public static GxProgressMonitor newMonitor(@NotNull GxActivity activity, Object... listeners) {
        // A null parent makes this monitor a root.
        GxProgressMonitor monitor = new GxProgressMonitor(null, activity);

        // Listeners are added before start() so that they receive the started event.
        for (int i = 0; listeners != null && i < listeners.length; i++) {
            monitor.addListener(listeners[i]);
        }

        monitor.start();
        return monitor;
    }

    protected GxProgressMonitor(@Nullable GxProgressMonitor parent, @NotNull GxActivity activity) {
        this.parent = parent;
        this.activity = activity;

        this.children = new ArrayList<>();
        this.eventActions = new ArrayList<>();
        this.cancelActions = new ArrayList<>();
    }

    private static final Logger LOG = LoggerFactory.getLogger(GxProgressMonitor.class);

    @Nullable
    private final GxProgressMonitor parent;

    @NotNull
    private final List<GxProgressMonitor> children;

    @NotNull
    private final List<EventAction> eventActions;

    @NotNull
    private final List<CancelAction> cancelActions;

    @NotNull
    private final GxActivity activity;

    /**
     * Set only by close(), never by cancel or fail; run() reads it so that a child whose close
     * already failed it is not failed a second time.
     */
    private boolean isClosed;

    @Nullable
    public GxProgressMonitor getParent() {
        return parent;
    }

    @NotNull
    private GxProgressMonitor getRootMonitor() {
        return parent != null ? parent.getRootMonitor() : this;
    }

    @NotNull
    public GxActivity getActivity() {
        // A WRAPPER monitor reports the nearest ancestor activity that is not WRAPPER, or WRAPPER
        // itself if it has no parent.
        return this.activity == GxActivity.WRAPPER && getParent() != null ? getParent().getActivity() : this.activity;
    }

    @NotNull
    List<GxActivity> getActivities() {
        // The list is always built from the root, whichever monitor is asked.
        if (parent != null) {
            return getRootMonitor().getActivities();
        }

        // With root A, child B and grandchild C, collection yields [A, B, C] and the reversal
        // gives [C, B, A], deepest first. WRAPPER and ROOT are skipped.
        List<GxActivity> activities = collectActivities((m,a)->a!=GxActivity.WRAPPER&&a!=GxActivity.ROOT);
        Collections.reverse(activities);
        return activities;
    }

    private List<GxActivity> collectActivities(BiPredicate<GxProgressMonitor,GxActivity> test) {
        List<GxActivity> activities = new ArrayList<>();

        if (test.test(this,activity)
            ) {
            activities.add(activity);
        }

        for (int i = children.size() - 1; i >= 0; i--) {
            activities.addAll(children.get(i).collectActivities(test));
        }
        return activities;
    }

    public GxProgressMonitor newSubMonitor(Object... listeners) {
        return newSubMonitor(GxActivity.WRAPPER, listeners);
    }

    @NotNull
    public GxProgressMonitor newSubMonitor(@NotNull GxActivity activity, Object... listeners) {
        // A child stays in this list until it is closed, cancelled or failed, so sibling monitors
        // can never be open together.
        if (children.size() > 0) {
            throw new GxException("open monitor is present when starting a new one");
        }

        GxProgressMonitor child = new GxProgressMonitor(this, activity);
        this.children.add(child);

        // These listeners belong to the child only, but the child's events also walk up to the
        // parent's listeners.
        for (int i = 0; listeners != null && i < listeners.length; i++) {
            child.addListener(listeners[i]);
        }

        child.start();
        return child;
    }

    private void removeSubMonitor(@NotNull GxProgressMonitor child) {
        // Matches by identity, not equals.
        children.removeIf(m -> m == child);
    }

    @Nullable
    public <A> A getActivityByClass(@NotNull Class<A> activityClass) {
        // Uses the effective activity, so wrappers are skipped; the nearest matching ancestor
        // wins, and null is returned if none matches.
        if (activityClass.isAssignableFrom(getActivity().getClass())) {
            return activityClass.cast(getActivity());
        } else {
            return getParent() != null ? getParent().getActivityByClass(activityClass) : null;
        }
    }

    public void run(@NotNull GxActivity activity, @NotNull Runnable runnable) {
        run(activity, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Runs the callable under a new child monitor. The child is closed on success, cancelled on
     * GxCancelException, and failed on any other throwable, unless its own close already failed it.
     * The cancel exception is rethrown as is; other throwables are wrapped in GxException.
     */
    public <T> T run(@NotNull GxActivity activity, @NotNull Callable<T> callable) {
        // Opened outside the try, so a GxException from an already open child propagates without
        // failing any monitor.
        GxProgressMonitor child = newSubMonitor(activity);
        try {
            T result = callable.call();
            // If close throws, close() has already failed the child and set isClosed, so the catch
            // below only rethrows.
            child.close();
            return result;
        } catch (GxCancelException cancelException) {
            if (!child.isClosed) {
                child.cancel(cancelException);
            }
            throw cancelException;
        } catch (Throwable th) {
            if (!child.isClosed) {
                child.fail(th);
            }
            throw GxException.wrap(th);
        }
    }

    /**
     * Shared by close, cancel and fail. Children finish first, so their finished events come
     * before this one. The activity is then closed and the event is logged and sent up the chain.
     * Last, the monitor detaches and drops its children and listeners.
     */
    protected void close(GxActivityFinishedEvent<?> event) {
        // The copy is needed because each child's close removes it from this.children while the
        // loop runs.
        ArrayList<GxProgressMonitor> subMonitors = new ArrayList<>(this.children);
        for (GxProgressMonitor subMonitor : subMonitors) {
            subMonitor.close();
        }

        if (activity instanceof AutoCloseable) {
            try {
                ((AutoCloseable) activity).close();
            }
            catch (Throwable e) {
                // A failure to close the activity is only logged; the finished event still fires.
                LOG.error("failed to close activity", e);
            }
        }

        // WRAPPER monitors fire no events of their own.
        if (activity!=GxActivity.WRAPPER) {
            logEvent(injectFields(event, this));
            // Upward: this monitor's listeners first, then each ancestor's.
            runEventActions(true,event);
        }

        if (parent != null) {
            parent.removeSubMonitor(this);
        }

        // Afterwards, events published on this monitor reach only its ancestors' listeners.
        this.children.clear();
        this.eventActions.clear();
        this.cancelActions.clear();
    }

    @Override
    public void close() {
        // A second close logs an error with a stack trace instead of firing another completed
        // event.
        if (!isClosed) {
            try {
                close(new GxActivityCompletedEvent<>(this.activity));
            } catch (Throwable th) {
                // A failure while closing becomes a failed event, and the original throwable is
                // rethrown.
                fail(th);
                isClosed = true;
                throw th;
            }
            isClosed = true;
        } else {
            LOG.error("monitor already closed", new Exception());
        }
    }

    protected void start() {
        if (activity!=GxActivity.WRAPPER) {
            // The timer is reset before the started event fires.
            activity.resetTimer();

            Object event = injectFields(new GxActivityStartedEvent<>(this.activity), this);
            // Downward: root listeners first, ending at this monitor. Here listeners run before
            // logging, the reverse of the finished event's order.
            runEventActions(false,event);
            logEvent(event);
        }
    }

    public void complete() {
        close();
    }

    /**
     * Neither cancel nor fail checks or sets isClosed.
     */
    public void cancel(GxCancelException e) {
        close(new GxActivityCancelledEvent<>(this.activity, e));
    }

    public void fail(Throwable th) {
        close(new GxActivityFailedEvent<>(this.activity, th));
    }

    public void addListener(@NotNull Object listener) {
        // Walks the class and its superclasses up to, but not including, Object, and reads
        // declared methods of any visibility.
        for (Class<?> type = listener.getClass(); type != null && type != Object.class && !type.isPrimitive(); type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                addEventAction(listener, method);
                addCancelAction(listener, method);
            }
        }
    }

    private void addEventAction(@NotNull Object listener, @NotNull Method method) {
        // Only an annotation on the method itself counts.
        EventListener el = method.getAnnotation(EventListener.class);
        if (el != null) {
            EventAction action = new EventAction(el, method, listener);
            eventActions.add(action);
        }
    }

    private void addCancelAction(@NotNull Object listener, Method method) {
        Canceller c = method.getAnnotation(Canceller.class);
        if(c!=null) {
            CancelAction action = new CancelAction(c, method, listener);
            cancelActions.add(action);
        }
    }

    public void removeListener(@Nullable Object listener) {
        // Matches by identity and affects only this monitor's actions.
        eventActions.removeIf(action -> action.listener == listener);
        cancelActions.removeIf(action -> action.listener == listener);
    }

    public void publish(@Nullable Object event) throws GxException {
        if (event == null) {
            return;
        }

        // Fields are injected before logging and listeners run, so both see the filled values. A
        // cancel check follows only when the event's class or a superclass carries Canceller.
        injectFields(event, this);
        logEvent(event);
        runEventActions(true,event);
        checkCancelled(event);
    }

    private void logEvent(Object event) {
        GxActivity activity = getActivity();
        GxLogLevel eventLevel = getLevel(event);

        // An event is logged only if its class has a Level and GxLogLevel.max returns the event's
        // level over the activity's.
        if (eventLevel != GxLogLevel.UNDEFINED && eventLevel == GxLogLevel.max(eventLevel, getLevel(activity))) {
            eventLevel.log(activity, event);
        }
    }

    private void checkCancelled(@NotNull Object event) {
        Canceller annotation = getTypeAnnotation(event, Canceller.class);
        if (annotation != null) {
            checkCancelled();
        }
    }

    private void runEventActions(boolean up, Object event) {
        List<GxProgressMonitor> parents = new ArrayList<>();
        // The chain runs from this monitor to the root.
        for (GxProgressMonitor parent = this; parent != null; parent = parent.getParent()) {
            parents.add(parent);
        }

        if (!up) {
            Collections.reverse(parents);
        }

        // The origin is always this monitor, so ancestors' listeners get arguments resolved
        // against the originating monitor, not their own.
        parents.forEach(m -> m.runEventActions(event, this));
    }

    private void runEventActions(@NotNull Object event, GxProgressMonitor origin) {
        // Each monitor's own activity field sees the event, wrappers included.
        activity.update(event);

        for (EventAction action : eventActions) {
            action.run(event, origin);
        }
    }

    public void checkCancelled() throws GxException {
        // Starting at the root lets a canceller registered anywhere in the tree stop the work.
        getRootMonitor().runCancelActions();
    }

    private void runCancelActions() {
        // Depth first: a monitor's cancellers run before its children's.
        for (CancelAction action : this.cancelActions) {
            action.run(this);
        }

        for (GxProgressMonitor child : children) {
            child.runCancelActions();
        }
    }

    @NotNull
    private static Object injectFields(@NotNull Object event, GxProgressMonitor monitor) {
        for (Class<?> eventClass = event.getClass(); eventClass != null && eventClass != Object.class; eventClass = eventClass.getSuperclass()) {
            injectFields(event, eventClass, monitor);
        }
        return event;
    }

    private static void injectFields(@NotNull Object event, @NotNull Class<?> eventClass, @NotNull GxProgressMonitor monitor) {
        for (Field field : eventClass.getDeclaredFields()) {
            // Only non-final fields marked Inject are filled.
            if (field.getAnnotation(Inject.class) != null && !Modifier.isFinal(field.getModifiers())) {

                Object value = null;

                // An activity field gets the nearest matching activity, a monitor field gets the
                // monitor, and other types are left alone.
                if (GxActivity.class.isAssignableFrom(field.getType())) {
                    value = monitor.getActivityByClass(field.getType());
                } else if (GxProgressMonitor.class.isAssignableFrom(field.getType())) {
                    value = monitor;
                }

                if (value != null) {
                    try {
                        field.setAccessible(true);
                        // Only null fields are set, so a value from the event's creator or an
                        // earlier injection is kept.
                        if(field.get(event)==null) {
                            field.set(event, value);
                        }
                    } catch (IllegalAccessException e) {
                        LOG.warn("Failed to inject activity into event: " + event, e);
                    }
                }
            }
        }
    }

    @Nullable
    private static Object[] injectArguments(Method method, Object event, boolean currentActivityOnly, GxProgressMonitor monitor) {
        // Each parameter is matched in order: the event itself, then an activity from the chain,
        // then the monitor. Any other type rejects the method. With a non-null event, a method
        // that takes only a GxProgressMonitor is still rejected at the end, because no parameter
        // took the event. With a null event, a method without parameters gets an empty array and
        // runs.
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean eventInjected = false;

        for (int i = 0; i < types.length; i++) {
            if (types[i].isInstance(event)) {
                args[i] = event;
                eventInjected = true;
            } else if (GxActivity.class.isAssignableFrom(types[i])) {
                GxActivity activity = (GxActivity) monitor.getActivityByClass(types[i]);
                // With currentActivityOnly, the found activity must be the monitor's own effective
                // activity, not an ancestor's.
                if (activity == null || currentActivityOnly && activity != monitor.getActivity()) {
                    return null;
                } else {
                    args[i] = activity;
                }
            } else if (types[i].isInstance(monitor)) {
                args[i] = monitor;
            } else {
                return null;
            }
        }

        return event != null && !eventInjected ? null : args;
    }

    @NotNull
    private static GxLogLevel getLevel(Object object) {
        Level annotation = getTypeAnnotation(object, Level.class);
        return annotation != null ? annotation.value() : GxLogLevel.UNDEFINED;
    }

    @Nullable
    private static <T extends Annotation> T getTypeAnnotation(@NotNull Object event, @NotNull Class<T> type) {
        // The nearest class with the annotation wins; interfaces are not searched.
        for (Class<?> eventClass = event.getClass(); eventClass != null && eventClass != Object.class; eventClass = eventClass.getSuperclass()) {
            T annotation = eventClass.getAnnotation(type);
            if (annotation != null) {
                return annotation;
            }
        }
        return null;
    }

    private static class EventAction {

        @NotNull
        private final Object listener;

        @NotNull
        private final Method method;

        @NotNull
        private final EventListener annotation;

        public EventAction(@NotNull EventListener annotation, @NotNull Method method, @NotNull Object listener) {
            this.annotation = annotation;
            this.listener = listener;
            this.method = method;
        }

        public void run(@NotNull Object event, @NotNull GxProgressMonitor monitor) {
            // Level filtering applies only when the listener names a level. The effective level is
            // the max of the activity's and the event's Level annotations, and the call is skipped
            // if that is below the listener's level.
            if (annotation.level() != GxLogLevel.UNDEFINED) {
                GxLogLevel eventLevel = GxLogLevel.max(
                    getLevel(monitor.getActivity()),
                    getLevel(event)
                );
                if (eventLevel.isLessThan(annotation.level())) {
                    return;
                }
            }

            // Null means the method's parameters do not fit this event, and it is skipped
            // silently.
            Object[] args = injectArguments(method, event, annotation.currentActivityOnly(), monitor);
            if (args != null) {
                try {
                    method.setAccessible(true);
                    method.invoke(listener, args);
                } catch (Throwable th) {
                    String message = "failed to invoke method " + toString() + " with arguments " + Arrays.toString(args);
                    // Without ignoreFailure, the error is logged and rethrown wrapped, after
                    // unwrapping InvocationTargetException. With ignoreFailure, a
                    // GxCancelException still propagates and anything else becomes a warning.
                    if (!annotation.ignoreFailure()) {
                        LOG.error(message, th);
                        if (th instanceof InvocationTargetException) {
                            InvocationTargetException ite = (InvocationTargetException) th;
                            throw GxException.wrap(ite.getTargetException());
                        } else {
                            throw GxException.wrap(th);
                        }
                    } else if (th instanceof GxCancelException) {
                        throw (GxCancelException) th;
                    } else if (th instanceof InvocationTargetException) {
                        InvocationTargetException ite = (InvocationTargetException) th;
                        if (ite.getTargetException() instanceof GxCancelException) {
                            throw (GxCancelException) ite.getTargetException();
                        }
                    }
                    LOG.warn(message, th);
                }
            }
        }

        @Override
        public String toString() {
            return "listener: " + annotation.value() + "; ignore failure: " + annotation.ignoreFailure() + "; report current activity only: " + annotation.currentActivityOnly() + "; method: " + method;
        }
    }

    private static class CancelAction {

        private final Canceller annotation;
        private final Method method;
        private final Object listener;

        public CancelAction(Canceller annotation, Method method, Object listener) {
            this.annotation = annotation;
            this.method = method;
            this.listener = listener;
        }

        public void run(GxProgressMonitor monitor) throws GxException {
            // With no event, only methods whose every parameter is an activity or the monitor can
            // run.
            Object[] args = injectArguments(method, null, false, monitor);
            if (args != null) {
                try {
                    method.setAccessible(true);
                    method.invoke(listener, args);
                } catch (IllegalAccessException e) {
                    LOG.warn(toString() + " ignored failure during the cancel check", e);
                }
                catch (InvocationTargetException e) {
                    // An exception the canceller throws goes through GxException.wrap, which is
                    // how a cancel check aborts the work.
                    throw GxException.wrap(e.getTargetException());
                }
            }
        }

        @Override
        public String toString() {
            return "canceller: " + annotation.value() + "; method: " + method;
        }
    }
}
