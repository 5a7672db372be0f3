// Example: rewrites the paths given on the command line through a glob and a template, under a
// progress monitor. Run from the project's root with the command in README.md:
//   GlobRename GLOB TEMPLATE PATH...

import org.tmatesoft.util.event.EventListener;
import org.tmatesoft.util.event.GxActivity;
import org.tmatesoft.util.event.GxProgressMonitor;
import org.tmatesoft.util.glob.GxGlob;
import org.tmatesoft.util.glob.GxGlobMatcher;

/**
 * Paths that do not match are still published, so they count toward progress: three paths give 3/3
 * even when one is skipped.
 */
public class GlobRename {

    /**
     * Empty subclass: its name gives the display name "Rename" and the logger name that the log
     * lines carry.
     */
    static class RenameActivity extends GxActivity {
    }

    /**
     * Registered as a listener, so every String published on the monitor reaches rename.
     */
    static class Renamer {
        private final GxGlob glob;
        private final String template;

        Renamer(GxGlob glob, String template) {
            this.glob = glob;
            this.template = template;
        }

        @EventListener
        void rename(String path) {
            GxGlobMatcher matcher = glob.match(path);
            if (!matcher.matches()) {
                System.out.println("skipped " + path);
                return;
            }
            StringBuilder target = new StringBuilder();
            // False only when the template names a group that the match lacks. An empty group
            // still counts, so src/D.java gives out//D.class.
            boolean complete = matcher.apply(template, target);
            System.out.println(path + " -> " + target + (complete ? "" : " (a group is missing)"));
        }
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: GlobRename GLOB TEMPLATE PATH...");
            System.exit(2);
        }
        // started events log at DEBUG
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");

        // Created after the log level property is set, because the simple logger reads its
        // settings when it is first used.
        RenameActivity activity = new RenameActivity();
        activity.expect(args.length - 2, String.class);
        // Closing the monitor finishes the activity and logs its completion before the summary
        // prints.
        try (GxProgressMonitor monitor = GxProgressMonitor.newMonitor(activity, new Renamer(new GxGlob(args[0]), args[1]))) {
            for (int i = 2; i < args.length; i++) {
                monitor.publish(args[i]);
            }
        }
        System.out.println(activity);
    }
}
