// Stand-in for the host platform's log factory: writes to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        // Only info exists in this stub; the platform's log also has warn and error.
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            private void write(String level, String msg, Object[] args) {
                String text = msg;
                for (Object a : args) {
                    text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
                System.err.println("[" + level + "] " + name + ": " + text);
            }
        };
    }
}
