package oracle.goldengate.util;

/**
 * Search and replace on column values (gg.contentreplaceregex / gg.contentreplacestring).
 */
public class ContentRegexReplacer extends AbstractRegexReplacer {

  /**
   * Every replacement is done by the given replacer, so its matching rules apply here.
   */
  public ContentRegexReplacer(RegexReplacer replacer) {
    super(replacer);
  }
}
