/*
 * Reads and writes whole byte records by number in one named RMS store, opening it (created if
 * absent) and closing it on every call. A failure returns null on read and is printed on write.
 */
import javax.microedition.rms.RecordStore;

// 存档：按记录号读写一个 RecordStore
public class SaveStore {

	private String name;

	public SaveStore(String name) {
		this.name = name;
	}

	// 记录不存在时返回 null
	public byte[] read(int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (id < 1 || id >= store.getNextRecordID()) {
				return null;
			}
			return store.getRecord(id);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	// 写入记录，需要时先补齐前面的记录
	public void write(int id, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1, so writing id 3 into an empty store first adds empty records
			// 1, 2 and 3.
			while (store.getNextRecordID() <= id) {
				store.addRecord(new byte[0], 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	private void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
