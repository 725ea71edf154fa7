/*
 * Growable int list searched linearly; its mutators and lookups lock on the instance.
 */
package HH.com.util;

public final class IntList {
	private int capacityIncrement;
	private int size;
	private int[] data;
	
	private IntList() {
		this.capacityIncrement = 16;
		this.data = new int[16];
	}
	
	public IntList(final byte unused) {
		this();
	}
	
	private synchronized int removeAt(int index) {
		final int removed = this.data[index];
		while (index < this.data.length - 1) {
			this.data[index] = this.data[index + 1];
			++index;
		}
		--this.size;
		return removed;
	}
	
	private synchronized int indexOf(int value) {
		for (int i = 0; i < this.size; ++i) {
			if (value == this.data[i]) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * When full it grows by capacityIncrement (16), so a list holding 16 values moves to a 32-slot
	 * array before storing the 17th.
	 */
	public final synchronized void add(final int value) {
		if (this.size >= this.data.length) {
			final int[] src = this.data;
			this.data = new int[this.size + this.capacityIncrement];
			System.arraycopy(src, 0, this.data, 0, this.size);
		}
		this.data[this.size] = value;
		++this.size;
	}
	
	/**
	 * Removes only the first match and returns the index it held, or -1 when the value is absent.
	 */
	public final synchronized int remove(final int value) {
		final int index = this.indexOf(value);
		if(index >= 0)
			this.removeAt(index);
		else
			return -1;
		return index;
	}
	
	public final boolean contains(final int value) {
		return this.indexOf(value) >= 0;
	}
}
