package oracle.goldengate.util;

import java.util.regex.Pattern;

/**
 * Applies one regular expression replacement. The implementation is chosen by class name with
 * the property gg.regexreplacerclass and needs a public no-argument constructor; the default is
 * {@link DefaultRegexReplacerImpl}.
 */
public interface RegexReplacer {

  /**
   * @param input the text to search
   * @param regex the compiled regular expression
   * @param replacement the replacement for every match (may refer to groups as $1)
   * @return the text with the replacements made
   */
  String replace(String input, Pattern regex, String replacement);
}
