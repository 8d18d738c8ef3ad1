/*
 * Loads packaged resources and keeps one persisted save buffer. Resource names are made absolute
 * with a default extension, measured by reading them through, then read into byte arrays; images
 * are decoded raw or after XOR transforms, and text is decoded from single-byte, Cyrillic-mapped
 * or UTF-16 data and can be cut into lines and fields. The save buffer lives in a record store
 * holding one record: restore reads it only on its first call and creates the record from the
 * current buffer when none exists, while save rewrites it only when needsSave is set. Instance
 * methods run on the object createInstance stores in instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader
{
	/**
	 * Set by createInstance; loadImage reads resources through it, so it must exist before images
	 * are loaded.
	 */
	public static ResourceLoader instance;
	
	/**
	 * Save data, sized from AppHost.saveSize when the class loads; restore replaces it with the
	 * stored record on first use.
	 */
	static byte buffer[]; 
	/**
	 * Packed text, four bytes per int, unpacked by decodeWords; readResource hands the result to
	 * Class.forName to choose how it reads.
	 */
	static int nameWords[] = {1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920};
	static int bufferSize = AppHost.saveSize;
	/**
	 * Packed extension text that normalizePath appends to paths with no dot.
	 */
	static int[] suffixWords = {779120231};
	
	static int key = 100;
	
	static boolean needsSave = false;
	/**
	 * True until the first restore, so the record store is read once.
	 */
	static boolean needsLoad = true;
	private static String storeName = 	 AppHost.saveStoreName;

	static {
		buffer = new byte[bufferSize];
	}
	
	private static final void markSaveCreated() {
		AppHost.saveCreated = true;
	}

	
	/**
	 * Tries three decodings in turn: the raw bytes; the bytes after xorCycle from key; and, if
	 * that fails too, xorCycle runs again to undo itself in place, then xorIncrement starts from
	 * the third byte's signed value minus 3 and the image is read from offset 3. Example: a third
	 * byte of 10 gives a start of 7.
	 */
	static final Image loadImage(String name)
	{
		byte imageBytes[] = instance.readResource(name, -1);	
		Image newImage = null;

		
		try{
			newImage = Image.createImage(imageBytes, 0, imageBytes.length);
		}catch(Exception ex){		
			try{
				newImage = Image.createImage( xorCycle(imageBytes, key), 0, imageBytes.length );
			}catch(Exception ex0){
				xorCycle(imageBytes, key);
				newImage = Image.createImage( xorIncrement(imageBytes, imageBytes[2]-3), 3, imageBytes.length-3 );
			}
		}

		return newImage;
	}

	/**
	 * opens the record store with the specified name and copies its single record into the byte array.
	 * if the store holds no such record, the provided byte array is saved under that name.
	 */
	private static byte[] loadOrCreateRecord(String rmsName, byte[] data ) {
		boolean exists = false;
		try {
			RecordStore tempRms;
			
			// A store with exactly one record is read into data in place; any other record count,
			// or an exception, is treated as no record.
			if ((tempRms = RecordStore.openRecordStore(rmsName, true)).getNumRecords() == 1) {
				tempRms.getRecord(1, data, 0);
				exists = true;
			}
			
			tempRms.closeRecordStore();
		}
		catch (Exception e) {
		}

		if (exists ==	false)
		{
			// With no stored record, the current buffer contents become the new record and AppHost
			// is told a save was created.
			markSaveCreated();

			data = identity2(data);

			saveRecord(rmsName, data);
		}

		return data;
	}
	

	/**
	 * simple method to save record's data by specified name.
	 */
	private static final void saveRecord(String name, byte[] itemData) {
		try {
			RecordStore tempRms;

			// Deleting and recreating the store drops the old single record, so the added record
			// is again the only one, the shape loadOrCreateRecord reads. Errors are swallowed.
			if ((tempRms = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
				tempRms.closeRecordStore();
				if(RecordStore.listRecordStores()!=null){
					RecordStore.deleteRecordStore(name);
				}
				tempRms = RecordStore.openRecordStore(name, true);
			} 
			
			tempRms.addRecord(itemData, 0, itemData.length);
			tempRms.closeRecordStore();
		}
		catch (Exception e) {
		}
	}



	/**
	 * XORs each byte in place with a byte counter that starts at n and wraps from 127 to -128, so
	 * its low byte cycles through all 256 values; running it twice with the same n restores the
	 * data.
	 */
	private static final byte[] xorIncrement(byte[] data, int n) {		
		int i = 0;
		final int len = data.length;
		byte v = (byte)n;

		while (i < len)
		{
			data[i] ^= v;

			v++;

			i++;
		}
		return data;
	}



	/**
	 * Same in-place XOR with an int counter reset to 0 after 255; for n from 0 to 255 both methods
	 * apply the same sequence. With key 100 the bytes get 100, 101, up to 255, then 0, 1 and so
	 * on.
	 */
	private static byte[] xorCycle(byte[] data, int n) {
		int i = 0;
		final int len = data.length;
		int v = n;

		while (i < len)
		{
			data[i] ^= v; 

			if (++v > 255)
				v = 0;

			i++;
		}

		return data;
	}

	/**
	 * Prefixes a slash when the path lacks one, so an empty path becomes "/", and appends the
	 * suffixWords text when no dot appears anywhere in the path. Example: "img" becomes "/img"
	 * plus that suffix, while "a.png" only gains the slash.
	 */
	private static String normalizePath(String path) {
		boolean needsExt = true;
		
		try {
			
			if (path.length() > 0) {
				if (path.charAt(0) != '/') {
					path = new StringBuffer().append('/').append(path).toString();
				}
			} 
			else {
				path = new StringBuffer().append('/').append(path).toString();
			}
			
			for (int i = 0; i < path.length(); i++) {
				if (path.charAt(i) == '.') {
					needsExt = false;
					break;
				}
			}
			
			if (needsExt) {
				path = new StringBuffer().append(path).append(decodeWords(suffixWords)).toString();
			}
			
		}
		catch (Exception e) {
		}
		
		return path;
	}


	/**
	 * restore persistent data
	 */
	static final void restore()	{
			// Only the first call reads the store; later calls keep the buffer already in memory.
			if (needsLoad == true)
			{
				buffer = loadOrCreateRecord( storeName, buffer );
			}

			needsLoad = false;

			buffer = identity(buffer);
	}



	/**
	 * persist game data
	 */
	static final void save()	{
		// The flag is cleared whether or not a write happened, so each request saves once.
		buffer = identity2(buffer);

		if (needsSave == true)
		{	
			saveRecord(storeName, buffer);
		}

		needsSave = false;
	}
	
	/**
	 * Counts bytes by reading one at a time; len starts at -1 because the final read, which
	 * returns -1, is counted too. An empty resource gives 0, a missing one or a read error -1.
	 */
	protected final int resourceLength(String name)	{
		int len = -1;
		int read = 0;
		InputStream stream;
		name = normalizePath(name);

	
		try {
			stream = getClass().getResourceAsStream(name);
			
			if (stream == null) {
				return -1;
			}
			
			while (read != -1) {
				read = stream.read();
				len++;
			}
			
			stream.close();
			
		} catch (Exception e) {len = -1;}
				
		return len;
	}
	
	  public static final String decodeWords( int w[] ) {
		  return decodeIntegers(w);
	}
	  
	private static final String decodeIntegers(int[] values) {
		String accumulator = new String();

		for(int listIndex=0;listIndex<values.length;listIndex++){
			long value = values[listIndex];
			
			if (value < 0) {
				value += 4294967296L;
			}

			// four characters per value, most significant byte first; a zero byte ends the text
			accumulator = (new StringBuffer()).append(accumulator).append((char) (int) ((value & (long) 0x000000ff << 24) >> 24)).toString();

			byte character;
			// The top byte of each int is appended without a zero test; a zero in a lower byte
			// ends the whole text, so later ints are ignored.
			if ((character = ((byte) ((value & (long) 0x0000ff00 << 8) >> 16))) == 0) {
				break;
			}
			accumulator = (new StringBuffer()).append(accumulator).append((char) character).toString();

			if ((character = ((byte) ((value & (long) 0x00ff0000 >> 8) >> 8))) == 0) {
				break;
			}
			accumulator = (new StringBuffer()).append(accumulator).append((char) character).toString();

			if ((character = ((byte) ((value & (long) 0xff000000 >> 24) >> 0))) == 0) {
				break;
			}
			accumulator = (new StringBuffer()).append(accumulator).append((char) character).toString();
		}

		return accumulator;
	  }
	  
	  		/**
	  		 * Treats dataBuffer as a resource name: decodeString loads its text, wrapText cuts it
	  		 * at line breaks only, and each line is split at delimiter, the line end closing the
	  		 * last field. A row keeps at most as many fields as its line has characters, capped at
	  		 * 256. Example with '=': "a=b" gives {"a", "b"}, "a=" gives {"a", ""}, and an empty
	  		 * line gives no fields.
	  		 */
	  		private String[][] splitFields(String dataBuffer, int delimiter) {
			String[][] parsedRecords = null;
			
			dataBuffer = decodeString(dataBuffer);
			
			{
				String lines[] = wrapText(dataBuffer, null, 0, false, false);
				parsedRecords = new String[lines.length][];
				
				for (int lineIndex = 0; lineIndex < parsedRecords.length; lineIndex++) {
					int charCount = 0;
					
					if (lines[lineIndex] != null) {
						String rowBuffer = lines[lineIndex];
						{
							int segmentIndex = 0;
							charCount = rowBuffer.length();

							if(charCount>256){charCount = 256;}
							String fieldArray[] = new String[charCount];
							
							{
								int fieldCount = 0;
								{
									int charPos = 0;
									boolean more = true;
									
									while (more) {
										int current;

										// the end of the row closes the last field
										if (charPos >= rowBuffer.length()) {
											current = delimiter;
											more = false;
										} else {
											current = rowBuffer
													.charAt(charPos);
										}

										if (current == delimiter && fieldCount < charCount) {
											fieldArray[fieldCount] = rowBuffer
													.substring(segmentIndex,
															charPos);
											segmentIndex = charPos + 1;
											fieldCount++;
										}
										charPos++;
									}
								}
								
							
								parsedRecords[lineIndex] = new String[fieldCount];
								
								System.arraycopy(fieldArray, 0,
										parsedRecords[lineIndex], 0,
										fieldCount);
							}
						}
					}
				}
			}
			return parsedRecords;
		}
	  
 /**
  * The argument is a resource name, not the text to split.
  */
 public final String[][] splitFieldsDefault(String name){
	return splitFields( name, '=' );
 }
	  
	 /**
	 * reads a resource into a byte array; a negative length means the length is measured first
	 */
	protected final byte[] readResource(String name, int code){
		int l = code;

		if (code < 0) {
			l = resourceLength(name);
		}

		name = normalizePath(name);

		// A missing or empty resource gives null.
		if( l <= 0){
			return null;
		}
		
		try {
			// Whether this class loads decides the read: if it does, readStream's looping read; if
			// not, one read call into a buffer of the measured length.
			Class.forName(decodeWords(nameWords));
			
			return readStream(name, l);
		} catch (Exception e) {
			byte[] databuffer = new byte[l];

			try {
				InputStream s = getClass().getResourceAsStream(name);
				s.read(databuffer);
				s.close();
			}catch (Exception e1) {	    
			}
			
			return databuffer;
		}
	}
	
	
	/**
	 * Loops because one read may return fewer bytes than asked, stopping at a full array or end of
	 * stream. A missing resource or a read error returns the array as far as it was filled, the
	 * rest zero.
	 */
	private final byte[] readStream(String name, int len){
		byte[] data = new byte[len];		

		try {
			InputStream resourceStream = null;			
			resourceStream = getClass().getResourceAsStream(name);

			if(resourceStream==null){
				return data;
			}
			
			DataInputStream diStream = new DataInputStream(resourceStream);

			int readCount = 0;
			int write=0;
			{	
				do {					
					readCount = diStream.read(data, write, data.length-write);
					write+=(readCount);
				} while (readCount != -1 && write <  data.length);
			}
			
			diStream.close();
		}catch (Exception e) {
			return data;
		}
		
		return data;
	}
	  
	  
	/**
	 * Returns null for a missing or empty resource; otherwise UTF-16 data is decoded by
	 * decodeUtf16, and other data maps byte for byte from the start offset up to the first zero
	 * byte.
	 */
	private String decodeText(String name, char code) {
		byte bytes[] = null;
		int size = resourceLength(name);
		String ret = new String();

		bytes = readResource(name, size);

		if (bytes != null && bytes.length > 0) {
			// Either two-byte header marks the data as XORed with the key sequence, which is
			// undone in place before the checks below.
			if (bytes.length > 1 && bytes[0] == 59 && bytes[1] == 67) {
				bytes = xorCycle(bytes, key);
			} else if (bytes.length > 1 && bytes[0] == -101 && bytes[1] == -101) {
				bytes = xorCycle(bytes, key);
			}

			{
				int start = 0;
				int length = 0;

				// A leading byte 95, checked after any XOR is undone, marks a two-byte header that
				// is skipped.
				if (bytes.length >= 1 && bytes[0] == 95) {
					start = 2;
				}

				if (bytes.length >= 2 && bytes[0] == -1 && bytes[1] == -2) {
					ret = decodeUtf16(bytes);
				} else {

					length = bytes.length - start;

					// The text ends at the first zero byte; size is cut there too, so the second
					// pass stops at the same place.
					for (int pos = start; pos < length + start; pos++) {
						if (bytes[pos] == 0) {
							length = pos - start;
							size = pos;
							break;
						}
					}

					
					{
					char data[] = new char[length];

					{
						for (int index = 0; index < length; index++) {
							int value = bytes[index + start]; // значение итема

							if (value < 0) {
								value += 256;
							}

							data[index] = (char) value;
						}
					}

					{
						// Second pass over the same bytes: the code byte and control bytes below
						// 10 become spaces.
						for (int pos = start; pos < size; pos++) {
							int value = bytes[pos];

							if (value < 0) {
								value = 256 + value;
							}

							if (value == 0) {
								break;
							}

							if (value == code) {
								data[pos - start] = ' ';
							}

							if (value < 10) {
								data[pos - start] = ' ';
							}

							// single-byte Cyrillic codes map to Unicode
							if (value >= 192 && value <= 255) {
								// 192 maps to 1040 (U+0410) and 255 to 1103 (U+044F).
								data[pos - start] = (char) (912 - 64 + value);
							}
						}
					}

					try {
						ret = new String(data);
					} catch (Exception e) {
					}
				}
			}
		}

		return ret;

		}

		// Reached only when the resource is missing or empty.
		return null;

	}
	
	/**
	 * With a space as code the code substitution changes nothing, so only bytes below 10 are
	 * blanked; the argument is a resource name.
	 */
	public final String decodeString(String dataBuffer) {
		return decodeText(dataBuffer, ' ');
	}
	
	
	private static final byte[] identity(byte[] value){
		return value;
	}
	  
	/**
	 * Returns null for null and {""} for empty text. Without wordWrap, lines end only at CR, LF or
	 * a CR/LF pair and every character counts 5 instead of a width from f; with it, a line that
	 * grows past lineWidthMax is cut at its last break point, or inside the word when it has none.
	 * Example: "a\r\nb" gives {"a", "b"}, and a trailing line break adds an empty last line.
	 */
	private static String[] wrapText(String text, BitmapFont f, int lineWidthMax, boolean wordWrap, boolean trim) {
		if (text == null) {
			return null;
		}
		
		if (text.length() <= 0) {
			return new String[] {""};
		}
		
		int textLength = text.length();
		// Every line but the last ends at a character of its own, and the end of the text closes
		// the last, so there is at most one line more than characters.
		String lines[] = new String[textLength + 1];
		int wordWidth = 0;	// width since the last break point
		int lineWidth = 0;
		int lineChars = 0;
		int lineCount = 0;
		int lineStart = 0;
		int breakPos = 1;
		int nextLineStart = 0;
		boolean dotBreaks = true;
		
		for (int index = 0; index < textLength + 1; index++) {
			char character;
			
			// the end of the text acts as a line break
			if (index >= textLength) {
				character = '\n';
			} else {
				character = text.charAt(index);
			}
			
			char current = character;
			int advance;
			
			if (wordWrap) {
				advance = f.charWidth(character);
			} else {
				advance = 5;
			}
			
			if (character != '\n' && character != '\r') {
				lineWidth += advance;
				wordWidth += advance;
			}
			
			switch (current) {
				case '\n':
				case '\r':
					breakPos = index;
					// Forcing the width over the limit makes this character end the line even when
					// wrapping is on.
					lineWidth = lineWidthMax + 1;
					wordWidth = 0;
					
					if (index < textLength) {
						char next;
						
						// a CR/LF pair counts as one line break
						if (++index < textLength && ((next = text.charAt(index)) == '\n' || next == '\r') && next != character) {
							index++;
						}
						
						nextLineStart = index;
						// Undoes the loop's increment so the next pass starts at nextLineStart; in
						// "a\r\nb" the CR at index 1 sets nextLineStart to 3, so the next line
						// begins at "b".
						index--;
					} else {
						nextLineStart = textLength;
					}
					
					character = '\n';
					break;
				case '.':
					// A dot is a break point unless another dot follows or an '@' came earlier on
					// the line, so "..." breaks only after its last dot.
					if (!dotBreaks || index + 1 < textLength && current == text.charAt(index + 1)) {
						break;
					}
					// falls through
				case '@':
					// An '@' is itself a break point and stops later dots on the same line from
					// breaking.
					if (current == '@') {
						dotBreaks = false;
					}
					// falls through
				case ' ':
					breakPos = index + 1;
					wordWidth = 0;
					break;
				default:
					break;
			}
			
			if (lineWidth > lineWidthMax && wordWrap || character == '\n') {
				// no break point on this line: cut inside the word
				if (breakPos == lineStart && lineChars > 0) {
					breakPos = lineStart + lineChars;
					wordWidth = 0;
					
					if (index < textLength && index + 1 > breakPos) {
						wordWidth = f.stringWidth(text.substring(breakPos, index + 1));
					}
				}
				
				if (breakPos > lineStart) {
					lines[lineCount] = text.substring(lineStart, breakPos);
				} else {
					lines[lineCount] = "";
				}
				
				lineStart = breakPos;
				
				// When the line ended at a line break, the break characters themselves are
				// skipped.
				if (breakPos < nextLineStart) {
					lineStart = nextLineStart;
				}
				
				breakPos = lineStart;
				// The part of the word that did not fit carries its width to the new line.
				lineWidth = wordWidth;
				lineChars = index - breakPos + 1;
				
				if (trim == true) {
					if (lines[lineCount] != null && lines[lineCount].length() > 0) {
						while (lines[lineCount].length() > 0
								&& lines[lineCount].charAt(lines[lineCount].length() - 1) == ' ') {
							lines[lineCount] = lines[lineCount].substring(0, lines[lineCount].length() - 1);
						}
					}
				}
				
				dotBreaks = true;
				lineCount++;
			} else {
				lineChars++;
			}
		}
		
		String textPages[] = new String[lineCount];
		System.arraycopy(lines, 0, textPages, 0, lineCount);
		
		return textPages;
	}
	
	  /**
	   * Same as wrapText with trailing spaces removed from every line.
	   */
	  final String[] wrapTextDefault(String text, BitmapFont font, int lineWidthMax, boolean wordWrap) {
		return wrapText(text, font, lineWidthMax, wordWrap, true);
	}
	  
	  	/**
	  	 * Decodes little-endian UTF-16 after an optional FF FE mark, stopping at the first
	  	 * all-zero pair; each unit is low byte plus high byte times 256, so FF FE 41 00 42 00 00
	  	 * 00 gives "AB". A leading "_&" is removed from the result.
	  	 */
	  	private static String decodeUtf16(byte[] bytes) {
		String rString = null;

		int start = 0;

		if (bytes.length >= 2) {
			if (bytes[0] == -1 && bytes[1] == -2) {
				start = 2;
			}
		}

		int l = 0;

		for (int i = start; i < bytes.length; i += 2) {
			if (bytes[i] != 0 || (i + 1 < bytes.length && bytes[i + 1] != 0)) {
				l++;
			} else {
				break;
			}
		}

		char data[] = new char[l];
		int rBytes = 0;

		for (int i = start; i < l * 2 + start;) {
			char c1;
			char c2;

			int b = bytes[i];

			if (b < 0) {
				b += 256;
			}
			i++;

			c1 = (char) b;

			if ((b = bytes[i]) < 0) {
				b += 256;
			}

			i++;
			c2 = (char) b;

			data[rBytes++] = (char) (c1 + (c2 * 256));

		}

		try {
			rString = new String(data);
		} catch (Exception e) {

		}

		if (rString.length() >= 2 && rString.charAt(0) == '_' && rString.charAt(1) == '&') {
			rString = rString.substring(2, rString.length());
		}

		return rString;
	}
	
	
	public static final void clearInstance() {
		instance = null;
	}
	
	/**
	 * NET_Lizard calls this before creating AppHost.
	 */
	public static final void createInstance() {
		instance = new ResourceLoader();
	}
	
	private static final byte[] identity2(byte[] buffer){
		return buffer;
	}
}
