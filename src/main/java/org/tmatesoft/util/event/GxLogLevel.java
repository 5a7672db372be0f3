/*
 * Maps each severity to the matching SLF4J call, turning an activity and its event into one line
 * of text that is written only when the logger has that level enabled. The public log(activity,
 * event) gets a logger keyed by the activity's runtime class and hands off to the constant's own
 * log override, which builds the text with format. Declaration order also ranks the levels from
 * UNDEFINED up to NONE, and max and isLessThan compare by that rank.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum GxLogLevel {

    /**
     * Writes at info level just like INFO, but ranks below TRACE when levels are compared.
     */
    UNDEFINED {
        @Override
        protected void log(@NotNull Logger logger, @NotNull GxActivity activity, @NotNull Object event) {
            if (logger.isInfoEnabled()) {
                logger.info(format(activity, event));
            }
        }
    },
    TRACE {
        @Override
        protected void log(@NotNull Logger logger, @NotNull GxActivity activity, @NotNull Object event) {
            if (logger.isTraceEnabled()) {
                logger.trace(format(activity, event));
            }
        }
    },
    DEBUG {
        @Override
        protected void log(@NotNull Logger logger, @NotNull GxActivity activity, @NotNull Object event) {
            if (logger.isDebugEnabled()) {
                logger.debug(format(activity, event));
            }
        }
    },
    INFO {
        @Override
        protected void log(@NotNull Logger logger, @NotNull GxActivity activity, @NotNull Object event) {
            if (logger.isInfoEnabled()) {
                logger.info(format(activity, event));
            }
        }
    },
    WARN {
        @Override
        protected void log(@NotNull Logger logger, @NotNull GxActivity activity, @NotNull Object event) {
            if (logger.isWarnEnabled()) {
                logger.warn(format(activity, event));
            }
        }
    },
    ERROR {
        @Override
        protected void log(@NotNull Logger logger, @NotNull GxActivity activity, @NotNull Object event) {
            if (logger.isErrorEnabled()) {
                logger.error(format(activity, event));
            }
        }
    },
    /**
     * Ranks highest and writes nothing, so max with NONE always yields NONE.
     */
    NONE {
        @Override
        protected void log(@NotNull Logger logger, @NotNull GxActivity activity, @NotNull Object event) {
            // do nothing
        }
    };

    /**
     * Compares by declaration order, and on a tie returns two. Example: max(DEBUG, WARN) gives
     * WARN, since WARN's ordinal 4 exceeds DEBUG's 2.
     */
    public static GxLogLevel max(GxLogLevel one, GxLogLevel two) {
        return one.ordinal() > two.ordinal() ? one : two;
    }

    protected abstract void log(@NotNull Logger logger, @NotNull GxActivity activity, @NotNull Object event);

    public boolean isLessThan(@NotNull GxLogLevel l) {
        return this.ordinal() < l.ordinal();
    }

    public void log(@NotNull GxActivity activity, @NotNull Object event) {
        // The logger name follows the activity's concrete class, so each subclass logs under its
        // own name.
        log(LoggerFactory.getLogger(activity.getClass()), activity, event);
    }

    @NotNull
    protected String format(@NotNull GxActivity activity, @NotNull Object event) {
        // Output messages get an error or output header line and no timing. Activity events get
        // the duration followed by the display name, and any other event gets the duration only.
        if (event instanceof GxOutputMessage) {
            GxOutputMessage outputMessage = (GxOutputMessage) event;
            if (outputMessage.isError()) {
                return "error:\n" + event.toString();
            } else {
                return "output:\n" + event.toString();
            }
        } else if (event instanceof GxActivityAbstractEvent) {
            return "[" + activity.getDurationString() + "] " + activity.getDisplayName() + " " + event.toString();
        } else {
            return "[" + activity.getDurationString() + "] " + event.toString();
        }
    }

}
