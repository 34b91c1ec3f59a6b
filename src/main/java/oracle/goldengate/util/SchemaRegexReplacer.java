package oracle.goldengate.util;

/**
 * Search and replace on catalog, schema, table and column names (gg.schemareplaceregex /
 * gg.schemareplacestring).
 */
public class SchemaRegexReplacer extends AbstractRegexReplacer {

  public SchemaRegexReplacer(RegexReplacer replacer) {
    super(replacer);
  }

  /**
   * Applies the replacements to each part of a qualified name separately, so that a pattern
   * never spans the separating dots.
   *
   * @param tableName a name such as "catalog.schema.table" or "schema.table"
   * @return the name with every part replaced, joined again with dots
   */
  public String executeRegexReplacementTableName(String tableName) {
    // Limit -1 keeps empty parts, so "a..b" or a trailing dot keeps every dot when the name is
    // joined again.
    String[] parts = tableName.split("\\.", -1);
    for (int i = 0; i < parts.length; i++) {
      parts[i] = executeRegexReplacementString(parts[i]);
    }
    return String.join(".", parts);
  }
}
