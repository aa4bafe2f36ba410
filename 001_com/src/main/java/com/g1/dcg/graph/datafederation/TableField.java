package com.g1.dcg.graph.datafederation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * One column of a data source table, as the services list it: its name and its type name.
 */
@XmlType(name = "TableField")
public class TableField implements Serializable {
    private String name;
    private String type;

    /**
     * No-argument constructor for XML binding, which then fills the fields through the setters.
     */
    public TableField() {
    }

    public TableField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        // Renders as "id:string" for name id and type string; a missing part shows as "null".
        return name + ':' + type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
