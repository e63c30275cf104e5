/*
 * Callbacks for requesting a comment's creation and learning that it succeeded, plus API messages.
 */
package de.mirorix.community;

import de.mirorix.api.ApiRequestTask;

public interface ICommentActionListener extends ApiRequestTask.IMessageListener{

	void onCommentCreationRequested(Comment comment);
	
	void onCommentCreationSucceeded();
}
