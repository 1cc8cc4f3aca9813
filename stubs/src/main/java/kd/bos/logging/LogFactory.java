// Stand-in for the host platform's log factory: writes to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), new Object[0]);
            }

            @Override
            public void debug(String msg, Object... args) {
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
