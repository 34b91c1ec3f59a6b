package oracle.goldengate.util;

import java.util.regex.Pattern;

/**
 * Replaces every match, as {@link java.util.regex.Matcher#replaceAll(String)} does.
 */
public class DefaultRegexReplacerImpl implements RegexReplacer {

  @Override
  public String replace(String input, Pattern regex, String replacement) {
    // '$' and '\' in the replacement are group references and escapes, as in Matcher.
    return regex.matcher(input).replaceAll(replacement);
  }
}
