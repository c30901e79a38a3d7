/*
 * Saves and loads one Java-serialized object per file path. Each method closes the underlying file
 * stream in finally, even when building the object stream or reading or writing the object throws.
 */
package com.vellario.android.gper.global;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// I/O를 이용한 Object의 저장과 로딩을 위한 Class

public final class ObjectStore {
	public static Object readObject(String Path) throws IOException, ClassNotFoundException {
		FileInputStream fileIn = new FileInputStream(Path);
		try {
			ObjectInputStream in = new ObjectInputStream(fileIn);
			Object object = in.readObject();
			in.close();
			return object;
		} finally {
			// Also closes the file when the ObjectInputStream constructor or readObject throws;
			// after a normal in.close() the second close has no further effect.
			fileIn.close();
		}
	}
	public static void saveObject(Object object, String Path) throws IOException {
		// Opening the path creates the file or truncates an existing one before anything is
		// written.
		FileOutputStream fileOut = new FileOutputStream(Path);
		try {
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(object);
			out.flush();
			out.close();
		} finally {
			fileOut.close();
		}
	}
}
