package oracle.goldengate.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Ordered list of regular expression and replacement pairs, applied through a
 * {@link RegexReplacer} one after the other in the order they were added.
 */
abstract class AbstractRegexReplacer {
  private final RegexReplacer replacer;
  private final List<Pattern> patterns = new ArrayList<>();
  private final List<String> replacements = new ArrayList<>();

  AbstractRegexReplacer(RegexReplacer replacer) {
    this.replacer = replacer;
  }

  /**
   * @param regex the regular expression, compiled once here
   * @param replacement the replacement for its matches
   */
  public void addRegexAndReplacement(String regex, String replacement) {
    // The regex compiles here, so an invalid one throws PatternSyntaxException when added, not
    // when applied.
    patterns.add(Pattern.compile(regex));
    replacements.add(replacement);
  }

  /**
   * @param input the text to change
   * @return the text after all pairs were applied in positional order
   */
  public String executeRegexReplacementString(String input) {
    String result = input;
    for (int i = 0; i < patterns.size(); i++) {
      // Each pair works on the previous pair's output, so reordering the adds can change the
      // result. Both lists grow together, keeping their indices paired.
      result = replacer.replace(result, patterns.get(i), replacements.get(i));
    }
    return result;
  }
}
