package com.g1.cdq.datasource;

import com.truemesh.squiggle.Column;
import com.truemesh.squiggle.Table;

class FormattedColumn extends Column {

    private String quotationString = "\"";
    
    /** Creates a new instance of FormattedColumn */
    public FormattedColumn(Table table, String columnName, String newQuotationString) {
        super(table, columnName);
        // A null quote keeps the double quote. The quote goes on both sides, so order with a
        // backtick gives `order`.
        quotationString = (newQuotationString != null ? newQuotationString : quotationString);
    }
    
    /**
     * Returns the column name wrapped in the quotation string.
     */
    @Override
    public String getName() {
        String name = super.getName();
        if(name == null) return null;
        String formattedName = quotationString + name + quotationString;
        return formattedName;
    }

}
