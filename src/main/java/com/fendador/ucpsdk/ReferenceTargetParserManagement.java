package com.fendador.ucpsdk;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads reference-target (.cetarget) files. A file is a text header of "KEY&lt;TAB&gt;VALUE" lines
 * that ends with a line "#", followed by the binary patch data: for each of NUMBER_OF_SETS
 * patches, big-endian doubles giving its column, its row and its 36 spectral values. Lists of
 * patch indices are space-separated. The spectra are kept coded in memory (Encryption).
 */
class ReferenceTargetParserManagement implements ReferenceTargetParser {
	/**
	 * Must stay one character: findDataStart compares only its first char on a one-byte line.
	 */
	static final String HEADER_END_SEQUENCE = "#";
	/**
	 * Each patch is (2 + 36) * 8 = 304 bytes of data.
	 */
	static final int NUMBER_OF_SPECTRALS = 36;
	private static final String LINE_DELIMITER = "\t";

	private static ReferenceTargetParserManagement mInstance;

	private ReferenceTargetParserManagement() {
	}

	static ReferenceTargetParserManagement getInstance() {
		if (mInstance == null) {
			mInstance = new ReferenceTargetParserManagement();
		}
		return mInstance;
	}

	@Override
	public void decryptFile(ReferenceTarget referenceTarget, String key, BufferedInputStream bufferedStream) throws IOException, UcpException {
		// The whole stream is read into memory first, so the text header and binary data can be
		// split at a byte offset.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int read;
		while ((read = bufferedStream.read(chunk)) != -1) {
			content.write(chunk, 0, read);
		}
		// The caller's stream is closed here once it has been read.
		bufferedStream.close();
		byte[] bytes = content.toByteArray();

		int dataStart = findDataStart(bytes);
		if (dataStart < 0) {
			throw new UcpException("The reference file has no data.", UcpExceptionType.TARGET_REFERENCE_FILE_NO_DATA_FOUND, Thread.currentThread().getStackTrace());
		}
		// Only the bytes before the data reach the UTF-8 reader, so binary doubles are never
		// decoded as text.
		BufferedReader header = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes, 0, dataStart), StandardCharsets.UTF_8));
		referenceTarget.mRefTargetHeader = parseHeaderInfo(referenceTarget, header);
		// The patch count comes from the header's NUMBER_OF_SETS.
		parseData(referenceTarget, new ByteArrayInputStream(bytes, dataStart, bytes.length - dataStart), referenceTarget.mRefTargetHeader.getNumberOfSets());
	}

	/**
	 * The offset just past the header's closing "#" line, or -1 when there is none.
	 */
	private static int findDataStart(byte[] bytes) {
		int lineStart = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '\n') {
				// A CRLF ending counts like LF, so "#\r\n" also ends the header.
				int lineEnd = (i > lineStart && bytes[i - 1] == '\r') ? i - 1 : i;
				// The line must be exactly "#"; "##" or "# x" do not end the header.
				if (lineEnd - lineStart == 1 && bytes[lineStart] == HEADER_END_SEQUENCE.charAt(0)) {
					// For "VERSION\t3\n#\n" this returns 12, the first byte after the "#" line.
					return i + 1;
				}
				lineStart = i + 1;
			}
		}
		return -1;
	}

	@Override
	public ReferenceTargetHeader parseHeaderInfo(ReferenceTarget referenceTarget, BufferedReader refFileBuffered) throws UcpException {
		ReferenceTargetVersion version = null;
		String originator = "", descriptor = "", created = "", manufacturer = "", productionDate = "", serial = "", material = "";
		int columns = 0, rows = 0, numberOfSets = 0;
		int[] centerSize = {0, 0};
		int[] centerPatches = null, glarePatches = null, bubblePatches = null, arucoPatches = null, arucoIds = null;

		try {
			String line;
			while ((line = refFileBuffered.readLine()) != null) {
				// The closing "#" line is part of the header bytes, hence it is skipped here.
				if (line.isEmpty() || line.equals(HEADER_END_SEQUENCE)) {
					continue;
				}
				// Split at the first tab only, so a value may hold tabs; a line with no tab gets
				// an empty value.
				String[] fields = line.split(LINE_DELIMITER, 2);
				String value = fields.length > 1 ? fields[1].trim() : "";
				// Keys are case-sensitive, and any unknown key rejects the whole file.
				switch (fields[0]) {
					case "VERSION":
						version = toVersion(Integer.parseInt(value));
						break;
					case "ORIGINATOR": originator = value; break;
					case "DESCRIPTOR": descriptor = value; break;
					case "CREATED": created = value; break;
					case "MANUFACTURER": manufacturer = value; break;
					case "PRODUCTION_DATE": productionDate = value; break;
					case "SERIAL": serial = value; break;
					case "MATERIAL": material = value; break;
					case "COLUMNS": columns = Integer.parseInt(value); break;
					case "ROWS": rows = Integer.parseInt(value); break;
					case "NUMBER_OF_SETS": numberOfSets = Integer.parseInt(value); break;
					// Width then height; a single number is used for both.
					case "CENTER_SIZE": centerSize = toIndices(value); break;
					case "CENTER_PATCH_INDICES": centerPatches = toIndices(value); break;
					case "GLARE_PATCH_INDICES": glarePatches = toIndices(value); break;
					case "BUBBLE_PATCH_INDICES": bubblePatches = toIndices(value); break;
					case "ARUCO_SYMBOL_INDICES": arucoPatches = toIndices(value); break;
					case "ARUCO_SYMBOL_IDS": arucoIds = toIndices(value); break;
					// Written straight onto the target, so these stay set even if a later check
					// throws.
					case "SATURATED_PATCH_INDICES": referenceTarget.mMostSaturatedIndices = toIndices(value); break;
					case "WHITE_PATCH_INDICES": referenceTarget.mMostWhiteIndices = toIndices(value); break;
					case "BLACK_PATCH_INDICES": referenceTarget.mMostBlackIndices = toIndices(value); break;
					default:
						throw new UcpException("Unknown reference file header key " + fields[0] + ".", UcpExceptionType.INVALID_TARGET_REFERENCE_FILE, Thread.currentThread().getStackTrace());
				}
			}
		} catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			// A non-numeric value such as "COLUMNS\tten" ends up here as
			// INVALID_TARGET_REFERENCE_FILE.
			throw new UcpException("Corrupt reference target header.", UcpExceptionType.INVALID_TARGET_REFERENCE_FILE, e.getStackTrace());
		}

		// Version, size and set count are required; the index lists may be absent.
		if (version == null || numberOfSets <= 0 || columns <= 0 || rows <= 0) {
			throw new UcpException("The reference file header lacks its version, size or number of sets.", UcpExceptionType.INVALID_TARGET_REFERENCE_FILE, Thread.currentThread().getStackTrace());
		}

		referenceTarget.mVersion = version;
		// Only version 3 files pass their index lists to ReferenceTargetMathEngine, with absent
		// lists sent as empty arrays.
		if (version == ReferenceTargetVersion.VERSION_3_COLOR_EYE) {
			ReferenceTargetMathEngine.assignCenterPatchIndicies(orEmpty(centerPatches));
			ReferenceTargetMathEngine.assignGlareIndicies(orEmpty(glarePatches));
			ReferenceTargetMathEngine.assignBubbleIndicies(orEmpty(bubblePatches));
			ReferenceTargetMathEngine.assignArucoSymbolIndicies(orEmpty(arucoPatches));
			ReferenceTargetMathEngine.assignArucoSymbolIds(orEmpty(arucoIds));
			ReferenceTargetMathEngine.assignSaturatedPatchIndicies(orEmpty(referenceTarget.mMostSaturatedIndices));
			ReferenceTargetMathEngine.assignWhitePatchIndicies(orEmpty(referenceTarget.mMostWhiteIndices));
			ReferenceTargetMathEngine.assignBlackPatchIndicies(orEmpty(referenceTarget.mMostBlackIndices));
		}

		int numberOfCenterPatches = centerPatches == null ? 0 : centerPatches.length;
		return new ReferenceTargetHeader(version, originator, descriptor, created, manufacturer, productionDate, serial, material,
				columns, rows, numberOfSets, new ReferenceTargetSize(columns, rows), numberOfCenterPatches,
				new ReferenceTargetSize(centerSize[0], centerSize.length > 1 ? centerSize[1] : centerSize[0]));
	}

	@Override
	public void parseData(ReferenceTarget referenceTarget, ByteArrayInputStream refDataStream, int numValidPatches) throws UcpException {
		DataInputStream data = new DataInputStream(refDataStream);
		ByteArrayOutputStream codedSpectrals = new ByteArrayOutputStream();
		// Two locations per patch: column, then row.
		double[] locations = new double[numValidPatches * 2];
		// One array is reused for every patch; encryptSpectrals has already written its values
		// into new bytes before the next read.
		double[] spectrals = new double[NUMBER_OF_SPECTRALS];
		try {
			for (int patch = 0; patch < numValidPatches; patch++) {
				// DataInputStream reads big-endian doubles.
				locations[patch * 2] = data.readDouble();
				locations[patch * 2 + 1] = data.readDouble();
				for (int i = 0; i < NUMBER_OF_SPECTRALS; i++) {
					spectrals[i] = data.readDouble();
				}
				codedSpectrals.write(Encryption.getInstance().encryptSpectrals(spectrals));
			}
		} catch (IOException e) {
			// Running out of bytes raises EOFException, an IOException, so a short file lands
			// here.
			throw new UcpException("The reference file holds fewer patches than its header gives.", UcpExceptionType.TARGET_REFERENCE_FILE_NO_DATA_FOUND, e.getStackTrace());
		}

		byte[] coded = codedSpectrals.toByteArray();
		// The clones make the raw copies separate arrays, so changing a working copy leaves them
		// intact.
		referenceTarget.mSpectralColorValues = ByteBuffer.wrap(coded);
		referenceTarget.mRawSpectralColorValues = ByteBuffer.wrap(coded.clone());
		referenceTarget.mSpectralLocations = locations;
		referenceTarget.mRawSpectralLocations = locations.clone();
		referenceTarget.mRgbLocations = locations.clone();
	}

	private static ReferenceTargetVersion toVersion(int version) throws UcpException {
		switch (version) {
			case 1: return ReferenceTargetVersion.VERSION_1;
			case 2: return ReferenceTargetVersion.VERSION_2_UCP;
			case 3: return ReferenceTargetVersion.VERSION_3_COLOR_EYE;
			default:
				throw new UcpException("The reference card file version is invalid.", UcpExceptionType.INVALID_TARGET_REFERENCE_FILE_VERSION, Thread.currentThread().getStackTrace());
		}
	}

	/**
	 * Splits on runs of whitespace: "3 10  17" gives {3, 10, 17}; an empty value gives an empty
	 * array, not {0}.
	 */
	private static int[] toIndices(String value) {
		if (value.isEmpty()) {
			return new int[0];
		}
		String[] items = value.split("\\s+");
		int[] indices = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			indices[i] = Integer.parseInt(items[i]);
		}
		return indices;
	}

	private static int[] orEmpty(int[] indices) {
		return indices == null ? new int[0] : indices;
	}
}
