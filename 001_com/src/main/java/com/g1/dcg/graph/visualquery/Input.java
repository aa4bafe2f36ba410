/*
 * Serialisable named value that replaces a query value at run time, bound to XML and to a JSON
 * root name.
 */
package com.g1.dcg.graph.visualquery;

import com.fasterxml.jackson.annotation.JsonRootName;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds an instance of data supplied to replace a query value at runtime.
 */
@JsonRootName("patternInput")
@XmlType(name="patternInput")
@XmlSeeAlso({DateTime.class, Date.class, Time.class, BigDecimal.class, BigInteger.class})
public class Input implements Serializable {

	@XmlAttribute(name="name")
	public String name;
	
	// Typed as Object; XmlSeeAlso registers the datetime and big-number classes so that JAXB can
	// bind them here.
	@XmlElement(name="value")
	public Object value;
}
