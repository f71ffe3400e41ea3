package com.fenmeria.easebackup.history;

import org.dom4j.Element;

/**
 * Written into history XML; BackupRecord.toElement adds its files as child elements this way.
 */
public interface XmlConvertible {

	public Element toElement();

	/**
	 * get the xml node name for attaching to xml doc
	 */
	public String getRecordName();
}
