/*
 * Runs a page script: each line's first word names a VSPTAv3 method, the later words become its
 * arguments, and the method name, result and StringBuffer arguments are printed.
 */
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** Stand-in for the browser: loads the plug-in's library, creates one VSPTAv3, makes a page's calls (README.md). */
class Browser {
	public static void main(String[] args) throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		System.loadLibrary("vsptav3");
		VSPTAv3 plugin = new VSPTAv3();
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			String[] words = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line).results().map(m -> m.group(m.group(1) != null ? 1 : 2)).toArray(String[]::new);
			if (words.length == 0 || words[0].startsWith("#")) {
				continue;
			}
			Method method = Arrays.stream(VSPTAv3.class.getMethods()).filter(c -> c.getName().equals(words[0])).findFirst().get();
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				Class<?> t = types[i];
				String s = words[i + 1];
				values[i] = t == int.class ? (Object) Long.decode(s).intValue() : t == short.class ? (Object) Long.decode(s).shortValue()
						: t == long.class ? Long.decode(s) : t == boolean.class ? Boolean.parseBoolean(s) : s.equals("null") ? null
						: t == StringBuffer.class ? new StringBuffer(s) : t == Date.class ? day.parse(s) : t == Object.class ? s.split(",") : s;
			}
			Object r = method.invoke(plugin, values);
			String out = method.getName() + " " + (r instanceof String[] ? String.join(",", (String[]) r)
					: r instanceof Date ? day.format(r) : r);
			for (Object v : values) {
				out += v instanceof StringBuffer ? " " + v : "";
			}
			System.out.println(out);
		}
	}
}
