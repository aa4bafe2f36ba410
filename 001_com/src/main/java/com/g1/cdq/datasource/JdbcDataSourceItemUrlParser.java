/*
 * Splits a slash-delimited item URL into an optional schema, an optional folder and an entity, and
 * renders them as a quoted, optionally schema-qualified identifier. The public constructor reads
 * the quote string and two schema-support flags from JDBC DatabaseMetaData. It passes them to the
 * private constructor, which stores them and parses at once, so the getters only ever see a
 * finished parse. toString chooses whether to add the schema by the item kind, which the folder
 * decides. The static buildUrl writes strings in the same delimited format.
 */
package com.g1.cdq.datasource;

import java.net.MalformedURLException;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Encapsulates logic to parse a JDBC URL string.  An JDBC URL represents a database
 * entity stored in a DBMS.  The general form of the URL is as follows:
 * <br>
 * <br>
 * /*&#47;FOLDER&#47;ENTITY<br>
 * __or__ <br>
 * /SCHEMA&#47;FOLDER&#47;ENTITY
 * <br>
 * <br>
 * Where the following notes apply:
 * <ul>
 *    <li>A URL not starting with the delimiter is taken as the entity name alone.
 *    <li>An asterisk or blank level is treated as absent.
 *    <li>A folder of VIEW denotes a view, STORED_PROCEDURE a stored procedure;
 *        anything else denotes a table.
 *    <li>More than three levels make the URL invalid.
 * </ul>
 *
 */
public class JdbcDataSourceItemUrlParser {

    private static final String DELIMITER = "/";
    private static final String EMPTY_DELIMITER = "*";

    private static final int LEVEL_SCHEMA = 1;
    private static final int LEVEL_FOLDER = 2;
    private static final int LEVEL_ENTITY = 3;

    private final String url;
    private final boolean supportsSchemasInDataManipulation;
    private final boolean supportsSchemasInProcedureCalls;
    /**
     * Default quote, kept when the metadata returns a null quote string.
     */
    private String identifierQuote = "\"";

    private String schema;
    private String folder;
    private String entity;
    /**
     * Number of tokens consumed by parse, for example 3 for "/S/F/E". It stays 0 when the URL has
     * no leading delimiter.
     */
    private int level;

    private JdbcDataSourceItemUrlParser(String aUrl,
        boolean aSupportsSchemasInDataManipulation,
        boolean aSupportsSchemasInProcedureCalls, String aQuotationString) throws MalformedURLException {

        url = aUrl;
        supportsSchemasInDataManipulation = aSupportsSchemasInDataManipulation;
        supportsSchemasInProcedureCalls = aSupportsSchemasInProcedureCalls;
        identifierQuote = (aQuotationString != null ? aQuotationString : identifierQuote);
        parse();
    }

    // metaData cannot be null
    public JdbcDataSourceItemUrlParser(String aUrl, DatabaseMetaData metaData) throws SQLException, MalformedURLException {
        this(aUrl, metaData.supportsSchemasInDataManipulation(), metaData.supportsSchemasInProcedureCalls(), metaData.getIdentifierQuoteString());
    }

    private void parse() throws MalformedURLException {

        if (!url.startsWith(DELIMITER)) {
            schema = null;
            folder = null;
            entity = url;
        } else {
            // Empty levels are kept, so "//FOLDER/ENTITY" has no schema.
            String[] tokens = url.substring(DELIMITER.length()).split(DELIMITER);
            level = 0;
            // Each pass consumes one token. A fourth token, as in "/a/b/c/d", reaches the default
            // branch and throws.
            while (level < tokens.length) {

                level++;

                switch (level) {
                    case LEVEL_SCHEMA: {
                        String token = tokens[level - 1];
                        // Both "*" and a blank or whitespace-only token count as an absent level.
                        if (token.equals(EMPTY_DELIMITER) || token.trim().equals("")) {
                            schema = null;
                        } else {
                            schema = token;
                        }
                        break;
                    }
                    case LEVEL_FOLDER: {
                        String token = tokens[level - 1];
                        if (token.equals(EMPTY_DELIMITER) || token.trim().equals("")) {
                            folder = null;
                        } else {
                            folder = token;
                        }
                        break;
                    }
                    case LEVEL_ENTITY: {
                        String token = tokens[level - 1];

                        if (token.equals(EMPTY_DELIMITER) || token.trim().equals("")) {
                            entity = null;
                        } else {
                            entity = token;
                        }
                        break;
                    }
                    default:
                        // Thrown during construction, so no parser object exists for an over-long
                        // URL.
                        throw new MalformedURLException("Invalid data source item url [" + url+ "]");
                }

            }
        }
    }

    public String getSchema() {
        return schema;
    }

    public String getFolder() {
        return folder;
    }

    public String getEntity() {
        return entity;
    }

    public int getLevel() {
        return level;
    }

    public static String buildUrl(String schema, String folder, String entityName) {

        StringBuilder buffer = new StringBuilder();

        if (schema != null || folder != null) {
            buffer.append(DELIMITER);
            buffer.append(schema != null ? schema : EMPTY_DELIMITER);
        }

        if (schema != null || folder != null) {
            buffer.append(DELIMITER);
            buffer.append(folder != null ? folder : EMPTY_DELIMITER);
        }

        if (entityName != null) {
            buffer.append(DELIMITER);
            buffer.append(entityName);
        }

        return buffer.toString();
    }

    public boolean isTable() {
        // A table is the fallback kind, covering a null folder or any folder other than the two
        // special names.
        return !(isView() || isStoredProcedure());
    }

    public boolean isView() {
        return (folder != null && folder.equals("VIEW"));
    }

    public boolean isStoredProcedure() {
        return (folder != null && folder.equals("STORED_PROCEDURE"));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The schema prefix is added only when the driver supports it for this kind. Tables and
        // views follow data-manipulation support, and stored procedures follow procedure-call
        // support. With schema "S", entity "T" and quote '"', the output is "S"."T" with each part
        // quoted; without support it is just "T" in quotes.
        if (schema != null && ((isTable() && supportsSchemasInDataManipulation) || (isView() && supportsSchemasInDataManipulation) || (isStoredProcedure() && supportsSchemasInProcedureCalls))){

            builder.append(identifierQuote);
            builder.append(schema);
            builder.append(identifierQuote);
            builder.append('.');
        }

        builder.append(identifierQuote);
        builder.append(entity);
        builder.append(identifierQuote);

        return builder.toString();
    }
}
