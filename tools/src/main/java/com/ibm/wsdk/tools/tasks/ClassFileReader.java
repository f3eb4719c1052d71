package com.ibm.wsdk.tools.tasks;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Reads the name of the class that a class file declares.
 */
public class ClassFileReader {

	private URL fileName;

	public void setFileName(URL fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the class's own name, dotted (e.g. "a.b.C")
	 */
	public String classname() throws IOException, ClassFileReaderException {
		DataInputStream in = new DataInputStream(fileName.openStream());
		try {
			if (in.readInt() != 0xCAFEBABE)
				throw new ClassFileReaderException(fileName.toString());
			in.readInt(); // minor and major version
			int count = in.readUnsignedShort();
			String[] utf8 = new String[count];
			int[] classes = new int[count];
			for (int i = 1; i < count; i++) {
				int tag = in.readUnsignedByte();
				switch (tag) {
				case 1: // Utf8
					utf8[i] = in.readUTF();
					break;
				case 7: // Class
					classes[i] = in.readUnsignedShort();
					break;
				case 8: case 16: case 19: case 20: // String, MethodType, Module, Package
					in.readUnsignedShort();
					break;
				case 15: // MethodHandle
					in.readUnsignedByte();
					in.readUnsignedShort();
					break;
				case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
					in.readInt();
					break;
				case 5: case 6: // Long and Double take two entries
					in.readLong();
					i++;
					break;
				default:
					throw new ClassFileReaderException(fileName.toString());
				}
			}
			in.readUnsignedShort(); // access flags
			int thisClass = in.readUnsignedShort();
			if (thisClass <= 0 || thisClass >= count || utf8[classes[thisClass]] == null)
				throw new ClassFileReaderException(fileName.toString());
			return utf8[classes[thisClass]].replace('/', '.');
		} catch (java.io.EOFException e) {
			throw new ClassFileReaderException(fileName.toString());
		} finally {
			in.close();
		}
	}
}
