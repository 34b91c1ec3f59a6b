package oracle.goldengate.datasource.apply;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.meta.TableName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common interface for Data Warehouse Apply handlers applying DML as SQL queries and leveraging the staging table technique.
 */
public interface DataWareHouseApply {
    /**
     * Shared by every default method below; implementations get it as a constant field of the
     * interface.
     */
    Logger logger = LoggerFactory.getLogger(DataWareHouseApply.class);

    /**
     * Generate SQL WHERE clause
     * @param target Target table name
     * @param stage Staging table name
     * @param whereClauseColumnsIterator Iterator for the columns used in where clause
     * @param additionalStagingTableColumnValues Comma separated values for the additional staging table columns
     * @param additionalStagingTableColumns Additional staging table columns used in where clause
     * @param whereClauseSb String buffer
     */
    default void getWhereClause(String target, String stage, Iterator whereClauseColumnsIterator, List<String> additionalStagingTableColumnValues, List<String> additionalStagingTableColumns, String identifierQuoteString, StringBuilder whereClauseSb) {
        // WHERE mytable.mykey = tmp_mytable.mykey
        while (whereClauseColumnsIterator.hasNext()) {
            // The raw iterator yields Object, so each element must be a String or this cast throws
            // ClassCastException.
            String col = (String)whereClauseColumnsIterator.next();
            // Every pair is qualified by table name, so the same column name on both sides never
            // becomes ambiguous. Example: target t, stage s, quote " and columns id, k give t."id"
            // = s."id" AND t."k" = s."k".
            whereClauseSb.append(target).append(".").append(identifierQuoteString + col + identifierQuoteString);
            whereClauseSb.append(" = ");
            whereClauseSb.append(stage).append(".").append(identifierQuoteString + col + identifierQuoteString);

            // The separator is appended only when another column follows, so no AND dangles at the
            // end. An empty iterator appends nothing to the builder.
            if (whereClauseColumnsIterator.hasNext()) {
                whereClauseSb.append(" AND ");
            }
        }

        // Extra filters are appended with a leading AND, so they assume at least one key column
        // was written above. With an empty iterator the clause would start with AND.
        if (additionalStagingTableColumns != null && additionalStagingTableColumnValues != null) {
            // Both lists are read by the same index, so the value list must be at least as long as
            // the column list or get(i) throws.
            for (int i = 0; i < additionalStagingTableColumns.size(); i++) {
                String col = additionalStagingTableColumns.get(i);
                String val = additionalStagingTableColumnValues.get(i);
                // Each value is a comma-separated list, and each token becomes one quoted IN
                // member. Example: "a,b" gives IN ('a','b').
                StringTokenizer st = new StringTokenizer(val, ",");
                whereClauseSb.append(" AND ").append(stage).append(".");
                whereClauseSb.append(identifierQuoteString).append(col).append(identifierQuoteString);
                whereClauseSb.append(" IN (");
                while (st.hasMoreTokens()) {
                    // Single quotes inside a token are doubled so the literal stays closed.
                    // Example: O'Neil becomes 'O''Neil'.
                    whereClauseSb.append("'" + st.nextToken().replace("'", "''") + "'");
                    if (st.hasMoreTokens()) {
                        whereClauseSb.append(",");
                    }
                }
                // StringTokenizer skips empty tokens, so an empty or all-comma value yields IN (),
                // which SQL rejects.
                whereClauseSb.append(")");
            }
        }
    }

    /**
     * Generate SQL to update target table using the staged records from a staging table.
     * @param target Target table name
     * @param stage Staging table name
     * @param whereClause WHERE clause
     * @param cols Columns to be updated in the target table
     * @param template Template to merge
     */
    default String getSQLUpdateTargetUsingStaged(String target, String stage, String whereClause, Set<String> keys, List<String> cols, String identifierQuoteString, String template) {
        // With no keys nothing is substituted and null is returned, so callers must handle a
        // missing UPDATE statement.
        if (keys.size() > 0) {
            // replaceAll treats the replacement as a regex replacement string, so a '$' or '\'
            // inside a table name, clause or column text is read as a group reference or escape
            // and may throw or be altered. The same holds for every replaceAll in this file but
            // the value clauses of getSQLUpdateTargetColumns, which are quoted.
            template = template.replaceAll("\\$\\{TARGET}", target);
            template = template.replaceAll("\\$\\{STAGE}", stage);
            // A null whereClause leaves ${WHERECLAUSE} in the output unreplaced.
            if(whereClause != null) {
                template = template.replaceAll("\\$\\{WHERECLAUSE}", whereClause);
            }
            StringBuilder sb = new StringBuilder();

            // set clause
            sb.append(" SET ");
            boolean first = true;
            // Exclude keys from the SET clause unless all columns are keys
            boolean excludeKeys = keys.size() != cols.size();
            for (String col : cols) {
                if (excludeKeys && keys.contains(col)) {
                    continue;
                }

                if (!first) {
                    sb.append(",");
                }
                // Setting the flag after the first written column lets skipped key columns at the
                // front add no leading comma.
                first = false;

                sb.append(identifierQuoteString + col + identifierQuoteString);
                sb.append(" = ");
                sb.append(stage).append(".").append(identifierQuoteString + col + identifierQuoteString);
            }

            return template.replaceAll("\\$\\{SET}", sb.toString());
        }

        return null;
    }

    /**
     * Generate SQL to delete based on primary key column from target table based on staging table
     * @param target Target table name
     * @param stage Staging table name
     * @param whereClause where clause
     * @param keys Primary key
     * @param template SQL Template
     */
    default String getSQLDeleteTargetUsingStaged(String target, String stage, String whereClause, Set<String> keys, String template) {
        // Unlike the update method, this returns the template unchanged, not null, when there are
        // no keys.
        if (keys.size() > 0) {
            template = template.replaceAll("\\$\\{TARGET}", target);
            template = template.replaceAll("\\$\\{STAGE}", stage);
            if(whereClause != null) {
                template = template.replaceAll("\\$\\{WHERECLAUSE}", whereClause);
            }
        }
        return template;
    }

    /**
     *  Generate SQL to merge target table with staging table
     * @param target Target table name
     * @param stage Staging table name
     * @param keys Primary key
     * @param cols Columns to be updated in the target table
     * @param template Template to merge
     * @param insertCondition Condition for insert operation in merge, if INSERT allowed
     * @param updateCondition Condition for UPDATE operation in merge, if UPDATE allowed
     * @param deleteCondition Condition for Delete operation in merge, if DELETE allowed
     * @param tableWithNoKey Is this table with no key?
     */
    default String getSQLMergeTargetUsingStaged(String target, String stage, Set<String> keys, List<String> cols, String template, String insertCondition, String updateCondition, String deleteCondition, boolean tableWithNoKey, boolean canNullKeyExist, String identifierQuote, String comparisonColumnExpr, boolean useTargetSchemaNameInUpdate, boolean handleMissingColumns, boolean useMissingColumnFieldMask,Map<String, Pair<String, List<String>>> columnFunctionsMap) {
        // With no keys the template is returned with all its placeholders untouched.
        if (keys.size() > 0) {
            template = template.replaceAll("\\$\\{TARGET}", target);
            template = template.replaceAll("\\$\\{STAGE}", stage);

            // Key used in the SET clause when there are no non-key columns
            String selectedKey = null;

            String updateClause = "SET ";
            // SET clause for all non-key columns
            updateClause += cols.stream()
                    .filter(v -> !keys.contains(v))
                    .map(v -> {

                        // The default value expression is the raw staged column. A mapped function
                        // wraps it as fn(STAGE."c",arg1,...).
                        String v_O = "STAGE."+identifierQuote+v+identifierQuote;

                        if (columnFunctionsMap !=null ) {
                            Pair<String, List<String>> oraclefn = columnFunctionsMap.get(v);
                            if (oraclefn != null) {
                                v_O = oraclefn.getLeft();
                                v_O += "(";
                                v_O += "STAGE." + identifierQuote + v + identifierQuote;
                                if(oraclefn.getRight()!=null) {
                                    v_O += ",";
                                    v_O += String.join(",", oraclefn.getRight());
                                }
                                v_O += ")";
                            }
                        }
                        String fieldMaskWhereClause = "";
                        if (useMissingColumnFieldMask) {
                            // The mask holds one character per column in cols order, and 'M' at
                            // the 1-based position marks the column missing. Example: the third
                            // column in cols checks substr(STAGE."field_mask", 3, 1) = 'M'.
                            fieldMaskWhereClause = String.format("substr(STAGE.%s, %d, %d) = \'M\'", identifierQuote + "field_mask" + identifierQuote, cols.indexOf(v) + 1, 1);
                        }

                        // When missing columns are handled, a missing column keeps its current
                        // target value through the ELSE branch; otherwise it takes the staged
                        // value. Without the mask, the check reads a per-column "<col>_isMissing"
                        // flag that must equal 1.
                        return handleMissingColumns == true ? String.format("%s%s%s%s = CASE WHEN (" + ((useMissingColumnFieldMask == true) ? "%s" : "STAGE.%s = 1") + ") THEN %s%s%s%s ELSE %s END",

                                useTargetSchemaNameInUpdate==true ? "TARGET.": "",identifierQuote, v, identifierQuote,

                                ((useMissingColumnFieldMask == true)? fieldMaskWhereClause: identifierQuote+v+"_isMissing"+identifierQuote),

                                useTargetSchemaNameInUpdate==true ? "TARGET.": "",identifierQuote, v, identifierQuote, v_O) :
                                String.format("%s%s%s%s = %s", useTargetSchemaNameInUpdate==true ? "TARGET.": "", identifierQuote, v, identifierQuote, v_O);


                    }
                    ).collect(Collectors.joining(","));

            // Update clause is empty, add a no-op update to the columns
            if (updateClause.equals("SET ")) {
                // This key is the one picked for the SET clause. Some databases forbid updating a
                // column named in the join condition, so it is dropped from ${KEY_CONDITION} below
                // and its comparison is moved into the update and delete conditions.
                selectedKey = keys.iterator().next();
                String v = selectedKey;
                String v_O = "STAGE."+identifierQuote+v+identifierQuote;
                if (columnFunctionsMap!= null) {
                    Pair<String, List<String>> oraclefn = columnFunctionsMap.get(v);
                    if (oraclefn != null) {
                        v_O = oraclefn.getLeft();
                        v_O += "(";
                        v_O += "STAGE." + identifierQuote + v + identifierQuote;
                        if(oraclefn.getRight()!=null) {
                            v_O += ",";
                            v_O += String.join(",", oraclefn.getRight());
                        }
                        v_O += ")";
                    }
                }
                String fieldMaskWhereClause = "";
                if (useMissingColumnFieldMask) {
                    fieldMaskWhereClause = String.format("substr(STAGE.%s, %d, %d) = \'M\'", identifierQuote + "field_mask" + identifierQuote, cols.indexOf(v) + 1, 1);
                }
                updateClause += handleMissingColumns == true ?
                        String.format("%s%s%s%s = CASE WHEN (" + ((useMissingColumnFieldMask == true) ? "%s" : "STAGE.%s = 1") + ") THEN %s%s%s%s ELSE %s END",
                                useTargetSchemaNameInUpdate == true ? "TARGET." : "",identifierQuote, v, identifierQuote,
                                ((useMissingColumnFieldMask == true)? fieldMaskWhereClause: identifierQuote+v+"_isMissing"+identifierQuote),
                                useTargetSchemaNameInUpdate == true ? "TARGET." : "",identifierQuote, v, identifierQuote, v_O) :
                        String.format("%s%s%s%s = %s", useTargetSchemaNameInUpdate == true ? "TARGET." : "", identifierQuote, v, identifierQuote, v_O);
            }
            // Generic SET clause for handling missing column flags
            template = template.replaceAll("\\$\\{SET_CLAUSE}", updateClause);
            // The lambda below needs an effectively final copy of selectedKey.
            String chosenKey = selectedKey;
            String mergeKeyCondition = keys.stream()
                    .filter(v -> !v.equals(chosenKey))
                    .map(key -> {
                        // When null keys can occur, plain equality would never match NULL to NULL.
                        // Each key then matches when both sides are equal or both are NULL, unless
                        // a custom expression is given.
                        if (canNullKeyExist == true) {
                            if (comparisonColumnExpr != null) {

                                String targetColExpression = comparisonColumnExpr;
                                // ${COLNAME} is substituted once per side, so the expression
                                // applies the same transform to target and stage. Example:
                                // COALESCE(${COLNAME},'') gives
                                // (COALESCE(TARGET."k",'')=COALESCE(STAGE."k",'')).
                                targetColExpression = targetColExpression.replaceAll("\\$\\{COLNAME}", "TARGET." + identifierQuote + key + identifierQuote);

                                String stageColExpression = comparisonColumnExpr;
                                stageColExpression = stageColExpression.replaceAll("\\$\\{COLNAME}", "STAGE." + identifierQuote + key + identifierQuote);

                                return String.format("(%s=%s)", targetColExpression, stageColExpression);
                            }

                            return String.format("((TARGET.%s%s%s=STAGE.%s%s%s) OR (TARGET.%s%s%s IS NULL AND STAGE.%s%s%s IS NULL))", identifierQuote, key, identifierQuote, identifierQuote, key, identifierQuote, identifierQuote, key, identifierQuote, identifierQuote, key, identifierQuote);
                        } else {
                            return String.format("(TARGET.%s%s%s=STAGE.%s%s%s)", identifierQuote, key, identifierQuote, identifierQuote, key, identifierQuote);
                        }
                    }).collect(Collectors.joining(" AND "));
            // If the only key was chosen for SET, this joins to an empty string, and the template
            // must still produce valid SQL with no key condition.
            template = template.replaceAll("\\$\\{KEY_CONDITION}", mergeKeyCondition);

            String keyColumnNames = keys.stream()
                    .map(v -> String.format("%s%s%s", identifierQuote, v, identifierQuote))
                    .collect(Collectors.joining(","));
            template = template.replaceAll("\\$\\{KEYS}", keyColumnNames);

            // The chosen key's match is appended to the update and delete conditions, so rows
            // still pair on that key. If either condition is null, += produces text beginning with
            // "null".
            String v = chosenKey;
            if (v != null) {
                String howToCompare = "";
                if (canNullKeyExist == true) {
                    if (comparisonColumnExpr != null) {

                        String targetColExpression = comparisonColumnExpr;
                        targetColExpression = targetColExpression.replaceAll("\\$\\{COLNAME}", "TARGET." + identifierQuote + v + identifierQuote);

                        String stageColExpression = comparisonColumnExpr;
                        stageColExpression = stageColExpression.replaceAll("\\$\\{COLNAME}", "STAGE." + identifierQuote + v + identifierQuote);

                        howToCompare = String.format(" AND (%s=%s)", targetColExpression, stageColExpression);

                    } else {
                        howToCompare = String.format(" AND ((TARGET.%s%s%s=STAGE.%s%s%s)"
                                + " OR (TARGET.%s%s%s IS NULL AND STAGE.%s%s%s IS NULL))",
                                identifierQuote, v, identifierQuote,
                                identifierQuote, v, identifierQuote,
                                identifierQuote, v, identifierQuote,
                                identifierQuote, v, identifierQuote);
                    }
                } else {
                    howToCompare = String.format(" AND (TARGET.%s%s%s=STAGE.%s%s%s)",
                            identifierQuote, v, identifierQuote,
                            identifierQuote, v, identifierQuote);
                }
                updateCondition += howToCompare;
                deleteCondition += howToCompare;
            }
            // A null update or delete condition reaching here makes replaceAll throw
            // NullPointerException; this can only happen when no key was chosen.
            template = template.replaceAll("\\$\\{UPDATE_CONDITION}", updateCondition);
            template = template.replaceAll("\\$\\{DELETE_CONDITION}", deleteCondition);

            // The insert column list and the value list below both follow cols order, so their
            // positions line up one to one.
            String insertColumnNames = cols.stream()
                    .map(v1 -> String.format("%s%s%s", identifierQuote, v1, identifierQuote))
                    .collect(Collectors.joining(","));
            template = template.replaceAll("\\$\\{INSERT_COLS}", insertColumnNames);

            String createFunctioncolumnNames = cols.stream()
                    .map(v1 -> {
                        String v_O = "STAGE."+identifierQuote+v1+identifierQuote;
                        if(columnFunctionsMap!=null) {
                            Pair<String, List<String>> oraclefn = columnFunctionsMap.get(v1);
                            if (oraclefn != null) {

                                v_O = oraclefn.getLeft();
                                v_O += "(";
                                v_O += "STAGE." + identifierQuote + v1 + identifierQuote;
                                if(oraclefn.getRight()!=null) {
                                    v_O += ",";
                                    v_O += String.join(",", oraclefn.getRight());
                                }
                                v_O += ")";
                            }
                        }
                        return v_O;
                    })
                    .collect(Collectors.joining(","));
            template = template.replaceAll("\\$\\{INSERT_VALUES}", createFunctioncolumnNames);

            // insertCondition is not null-checked; null makes replaceAll throw.
            template = template.replaceAll("\\$\\{INSERT_CONDITION}", insertCondition);
        }
        return template;
    }

    /**
     * Generate SQL to get row count for staging table.
     * For row count, only calculate row count based on latest position
     * per primary key.
     * @param stage Staging table name.
     * @param keys Primary key columns.
     * @param template Template that needs modification.
     */
    default String getSQLStageRowCountByKeys(String stage, Set<String> keys, String template) {
        if (keys.size() > 0) {
            template = template.replaceAll("\\$\\{STAGE}", stage);

            // Keys are always double-quoted here, not with a configurable quote string, matching
            // the quoted "position" in the default row count template.
            String keyColumnNames = keys.stream()
                    .map(v -> "\"" + v + "\"")
                    .collect(Collectors.joining(","));
            template = template.replaceAll("\\$\\{KEYS}", keyColumnNames);
        }
        return template;
    }

    /**
     * Generate SQL to insert into target table using the staged records from a staging table.
     * @param target Target table name
     * @param stage Staging table name
     * @param whereClause WHERE clause
     * @param identifierQuoteString Quote string, if reserved words are used as column names
     * @param cols Columns to be updated in the target table
     * @param excludedStagingCols Columns that are excluded from inserting to target table
     * @param template Template to merge
     */
    default String getSQLInsertTargetUsingStaged(String target, String stage, String whereClause, String identifierQuoteString, List<String> cols, Set<String> excludedStagingCols, String template) {
        template = template.replaceAll("\\$\\{TARGET}", target);
        template = template.replaceAll("\\$\\{STAGE}", stage);

        if(whereClause != null)
            template = template.replaceAll("\\$\\{WHERECLAUSE}", whereClause);

        StringBuilder sb = new StringBuilder();
        // Columns in excludedStagingCols are skipped, so the selected list can be shorter than
        // cols and must still match the target's column order.
        for(Iterator iterator = cols.iterator(); iterator.hasNext();) {
            String col = (String) iterator.next();

            if((excludedStagingCols != null) && excludedStagingCols.contains(col))
                continue;

            // The comma is added only after the first kept column, so excluded leading columns
            // leave no stray comma.
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(" ").append(identifierQuoteString + col + identifierQuoteString);
        }

        template = template.replaceAll("\\$\\{COLUMNS}", sb.toString());

        return template;
    }

    /**
     * Generate staging table DDL SQL
     * @param target Target table name
     * @param stage Staging table name
     * @param isTempTable marker identifying whether this is a temp table
     * @param ifNotExistsClause If not exists clause
     * @param coldef Column definition
     * @param template Template SQL statement
     */
    default String getStagingTableDDL(String target, String stage, boolean isTempTable, boolean ifNotExistsClause, String coldef, String template) {
        template = template.replaceAll("\\$\\{TARGET}", target);
        template = template.replaceAll("\\$\\{STAGE}", stage);

        // A non-temp table leaves extra spaces where ${TEMP} stood; SQL ignores them.
        if (isTempTable) {
            template = template.replaceAll("\\$\\{TEMP}", "TEMP");
        } else {
            template = template.replaceAll("\\$\\{TEMP}", "");
        }

        if (ifNotExistsClause) {
            template = template.replaceAll("\\$\\{IFNOTEXISTS}", "IF NOT EXISTS");
        } else {
            template = template.replaceAll("\\$\\{IFNOTEXISTS}", "");
        }
        template = template.replaceAll("\\$\\{COLDEF}", coldef);
        return template;
    }

    /**
     * Generate aggregated staging table DDL SQL.
     * @param aggregatedStage Aggregated staging table name
     * @param stage Staging table name
     * @param isTempTable Is the staging table that will be created, will be temp table or not
     * @param keyCols Primary keys in the source table
     * @param identifierQuoteString Quote string, if reserved words are used as column names
     * @param template Template SQL statement
     */
    default String getAggregatedStagingTableDDL(String aggregatedStage, String stage, boolean isTempTable, Set<String> keyCols, String identifierQuoteString, String template) {
        template = template.replaceAll("\\$\\{AGGREGATED_STAGE}", aggregatedStage);
        template = template.replaceAll("\\$\\{STAGE}", stage);

        if (isTempTable) {
            template = template.replaceAll("\\$\\{TEMP}", "TEMP");
        } else {
            template = template.replaceAll("\\$\\{TEMP}", "");
        }

        StringBuilder sb = new StringBuilder();
        // The comma follows every key except the last. Each name gets a leading space, e.g. ' "a",
        // "b"'.
        for (Iterator iterator = keyCols.iterator(); iterator.hasNext(); ) {
            String col = (String) iterator.next();

            sb.append(" ").append(identifierQuoteString + col + identifierQuoteString);

            if (iterator.hasNext()) {
                sb.append(",");
            }
        }

        template = template.replaceAll("\\$\\{KEYS}", sb.toString());
        return template;
    }

    /**
     * Build rename DDL SQL
     * @param from Old name
     * @param to New name
     * @return SQL
     */
    default String getTableRenameSQL(String from, String to, String template) {
        template = template.replaceAll("\\$\\{FROM}", from);
        template = template.replaceAll("\\$\\{TO}", to);
        return template;
    }

    /**
     * Construct Alter staging table DDL SQL statements
     * @param stage Staging table name
     * @param cols Columns that need to be added
     * @param identifierQuoteString Identifier quote string, if Target DB uses reserved words as column names
     * @param template Template
     * @return List of SQL statements
     */
    default List<String> getAlterStagingTableDDL(String stage, String[] cols, String identifierQuoteString, String template) {
        template = template.replaceAll("\\$\\{STAGE}", stage);

        List<String> ddlStringList = new LinkedList<>();
        for (String col : cols) {
            // Each column starts from the template with only the stage filled in, so the
            // statements never mix columns.
            ddlStringList.add(template.replaceAll("\\$\\{COLUMN}", identifierQuoteString + col + identifierQuoteString));
        }
        return ddlStringList;
    }


    /**
     * For database that requires explicit commits, this method can be used to produce SQL script files for applying rows w/ primary key.
     */
    default boolean generateSQL(List<String> sqls, String fileName, String beginTransactionStr, String endTransactionStr, String comments) {
        StringBuilder generateSQLStringBuilder = new StringBuilder();
        if(comments != null){
            generateSQLStringBuilder.append(comments);
        }
        if(beginTransactionStr != null){
            generateSQLStringBuilder.append(beginTransactionStr);
        }
        for (String sql : sqls) {
            // Null statements are skipped, which lets callers pass builders' null results without
            // filtering.
            if (sql == null) continue;
            generateSQLStringBuilder.append(sql);
            // A missing terminator is added so the statements in the script stay separate.
            if (!sql.endsWith(";"))
                generateSQLStringBuilder.append(";");
            generateSQLStringBuilder.append(System.lineSeparator());
        }

        if(endTransactionStr != null){
            generateSQLStringBuilder.append(endTransactionStr);
        }
        logger.debug(generateSQLStringBuilder.toString());

        try {
            // The append flag is the opposite of "has a begin string": with no begin string the
            // file is overwritten, otherwise the text is appended to it.
            FileUtils.writeStringToFile(new File(fileName), generateSQLStringBuilder.toString(), Charset.defaultCharset(), beginTransactionStr == null); // If a new transaction, then overwrite. else append.
            return true;
        } catch (IOException e) {
            // A write failure is logged and reported as false, not thrown.
            logger.info("Unable to write SQL file", e);
        }
        return false;
    }

    /**
     * Generate SQL to update a target table identified by primary key columns with a set of column values.
     *
     * @param target Target table name
     * @param keys Primary key columns
     * @param keyColValues Primary key columns values
     * @param cols Columns to be updated in the target table
     * @param colValues Columns values to be updated in the target table
     * @param template SQL Template to merge
     */
    default String getSQLUpdateTargetColumns(String target, List<String> keys, List<String> keyColValues, List<String> cols, List<String> colValues, String template) {

        template = template.replaceAll("\\$\\{TARGET}", target);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            // Values are inserted as-is with no quoting, so each entry in colValues must already
            // be a SQL literal or expression. colValues must be at least as long as cols.
            sb.append(String.format("\"%s\"", cols.get(i))).append("=").append(colValues.get(i));
            if (i < cols.size() - 1) {
                sb.append(", ");
            }
        }
        template = template.replaceAll("\\$\\{SETCLAUSE}", Matcher.quoteReplacement(sb.toString()));

        sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            // A null key value becomes IS NULL, because = NULL never matches in SQL.
            if (keyColValues.get(i) == null) {
                sb.append(String.format("\"%s\"", keys.get(i))).append(" IS NULL");
            } else {
                sb.append(String.format("\"%s\"", keys.get(i))).append("=").append(keyColValues.get(i));
            }
            if (i < keys.size() - 1) {
                sb.append(" AND ");
            }
        }
        template = template.replaceAll("\\$\\{WHERECLAUSE}", Matcher.quoteReplacement(sb.toString()));

        return template;
    }

    /**
     * Generates SQL that can be run to copy data from local staging table to external cloud database based staging table.
     * @param tableName staging table name
     * @return SQL String
     */
    String getSQLStaging(String tableName, String targetTableName, String databaseType, Object... params);

    /**
     * Stage data from source trail records into a staging table.
     * @param target target table name
     * @param stage staging table name
     * @param isTempTable If the table type is temp table
     * @return Return true, if the implementation performs the staging.
     *         Return false, if staging is referred to an external database/filesystem.
     */
    boolean stage(String target, String stage, boolean stageOnly, boolean isTempTable, boolean ifNotExistsClause, String[] additionalStagingCols, boolean copyToAuditHistoryTable, String auditHistoryTable, Object... params);

    /**
     * Applies staged data to target table.
     * If the implementation supports SQL MERGE statements, the merge statements will be used to perform the target table synchronization.
     * If the implementation does not support SQL MERGE statements, the merge statements will be used to perform the target table update, insert and delete operations.
     * @param targetTable target table
     * @param stageTable staging table
     * @param params Additional parameters required by the database specific handlers.
     * @return boolean
     */
    boolean merge(String targetTable, String stageTable, Object... params);

    /**
     * Applies staged data to target table using upsert.
     * @param targetTable target table
     * @param stageTable staging table
     * @param params Additional parameters required by the database specific handlers.
     * @return boolean
     */
    boolean mergeWithUpsert(String targetTable, String stageTable, Object... params);

    /**
     * Implementations define what counts as handling a metadata change for the given table.
     */
    boolean metadataChangeEvent(TableName tableName);
}
