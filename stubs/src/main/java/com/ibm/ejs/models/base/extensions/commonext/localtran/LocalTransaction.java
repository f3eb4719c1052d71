/*
 * Stand-in for the application server's local transaction setting (outside code): a value holder.
 */
package com.ibm.ejs.models.base.extensions.commonext.localtran;

public class LocalTransaction {

	private LocalTransactionUnresolvedActionKind unresolvedAction;

	public void setUnresolvedAction(LocalTransactionUnresolvedActionKind unresolvedAction) {
		this.unresolvedAction = unresolvedAction;
	}
}
