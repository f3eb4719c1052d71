/*
 * Stand-in for the application server's kind of action on an unresolved local transaction
 * (outside code): 0 rollback, 1 commit.
 */
package com.ibm.ejs.models.base.extensions.commonext.localtran;

public class LocalTransactionUnresolvedActionKind {

	public static final LocalTransactionUnresolvedActionKind ROLLBACK = new LocalTransactionUnresolvedActionKind(0, "Rollback");
	public static final LocalTransactionUnresolvedActionKind COMMIT = new LocalTransactionUnresolvedActionKind(1, "Commit");

	private final int value;
	private final String name;

	private LocalTransactionUnresolvedActionKind(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public static LocalTransactionUnresolvedActionKind get(int value) {
		switch (value) {
			case 0: return ROLLBACK;
			case 1: return COMMIT;
		}
		return null;
	}

	public String toString() {
		return name;
	}
}
