/*
 * Embeddable pair of a context identifier and a report id; equality and hashing use both fields,
 * so one context identifier under two reports gives two distinct values.
 */
package ru.ixravik.xbrl.converter.model.xbrl_content;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor @AllArgsConstructor
public class XbrlContextId implements Serializable {

	@Column(length = 8092)
	private String contextId;

	private Long xbrlReportId;

	@Override
	public boolean equals(Object o){
		if (this == o) return  true;
		if (o == null || getClass() != o.getClass()) return  false;
		XbrlContextId that = (XbrlContextId) o;
		// Both fields must be non-null here and in hashCode, or a NullPointerException is thrown.
		if (!contextId.equals(that.contextId)) return false;
		return xbrlReportId.equals(that.xbrlReportId);
	}

	@Override
	public int hashCode(){
		int result = contextId.hashCode();
		result = 31*result+xbrlReportId.hashCode();
		return result;
	}

}
