package com.vellario.android.gper.global;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// I/O를 이용한 Object의 저장과 로딩을 위한 Class

public final class ObjectStore {
	/**
	 * The caller casts the result. A class missing at read time raises ClassNotFoundException.
	 */
	public static Object readObject(String Path) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(Path));
		Object object = in.readObject();
		in.close();
		return object;
	}
	public static void saveObject(Object object, String Path) throws IOException {
		// Uses Java serialization, so the object graph must be Serializable.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Path));
		out.writeObject(object);
		out.flush();
		out.close();
	}
}
