/**
 * Pads each given line with trailing spaces to the length of the longest line and keeps the padded
 * array for lookup by index.
 */
public final class PaddedText {
	private String[] lines;

	public final String getLine(int i) {
		return lines[i];
	}

	private void padLines(String[] args, int len) {
		for (int i = 0; i < args.length; i++)
			args[i] = padLine(args[i], len);
		lines = args;
	}

	private String padLine(String str, int len) {
		StringBuffer sb;
		sb = new StringBuffer(str);
		while (sb.length() < len)
			sb.append(' ');
		return sb.toString().substring(0, len);
	}

	public PaddedText(String[] args) {
		int maxLen;
		// An empty array throws here, so at least one line is required.
		maxLen = args[0].length();
		for (int i = 1; i < args.length; i++)
			maxLen = Math.max(maxLen, args[i].length());
		padLines(args, maxLen);
	}
}
