/*
 * One saved query's name with its summed permission mask from getQueryPermissions; the no-argument
 * constructor serves XML binding.
 */
package com.g1.dcg.graph.query;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "QueryFlag")
public class QueryFlag implements Serializable{
    public QueryFlag(String queryName, Integer flag) {
        this.queryName = queryName;
        this.flag = flag;
    }

    public QueryFlag(){}
    public String queryName;
    public Integer flag;

}
