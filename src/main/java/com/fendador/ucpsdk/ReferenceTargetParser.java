/*
 * Contract for reading a reference target file. decryptFile takes the opened stream and fills the
 * given ReferenceTarget, while header and data parsing are separate steps.
 */
package com.fendador.ucpsdk;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/** 
 * A low level interface used for parsing reference files.
 */
interface ReferenceTargetParser 
{
	ReferenceTargetHeader parseHeaderInfo(ReferenceTarget referenceTarget, BufferedReader refFileBuffered) throws UcpException;
	
	void parseData(ReferenceTarget referenceTarget, ByteArrayInputStream refDataStream, int numValidPatches) throws UcpException;
	
	/**
	 * ReferenceTarget.createTargetFromFile passes the file path as key and reports an IOException
	 * from here as TARGET_REFERENCE_DATA_CORRUPT.
	 */
	void decryptFile(ReferenceTarget referenceTarget, String key, BufferedInputStream bufferedStream) throws IOException, UcpException;
}
