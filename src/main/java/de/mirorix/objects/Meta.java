/*
 * Holds the metadata of a content item: source, author as plain name and as full record, creator
 * id, last-modified date and workflow state. The inner classes are non-static, so each Author,
 * Date or Workflow instance belongs to an enclosing Meta.
 */
package de.mirorix.objects;

public class Meta {

	public class Author {
		String name;
		String profileImageId;

		public String getProfileImageId() {
			return profileImageId;
		}

		public String getName() {
			return name;
		}
	}

	public class Date {
		String lastModified;

		public String getLastModified() {
			return lastModified;
		}
	}

	public class Workflow {
		String state;

		public String getState() {
			return state;
		}
	}

	Source source;
	Author authorFull;
	String author;
	int createdBy;
	Date date;
	Workflow workflow;

	public Source getSource() {
		return source;
	}

	public int getAuthorId() {
		return createdBy;
	}

	public String getAuthor() {
		// Prefers the plain author string. If it is null or empty, it falls back to the full
		// author's name, and it returns null when neither exists.
		return (author != null && !author.equals("")) ? author : (authorFull != null ? authorFull.getName() : null);
	}

	public Date getDate() {
		return date;
	}

	public Author getAuthorFull() {
		return authorFull;
	}

	public String getWorkflowState() {
		return workflow != null ? workflow.getState() : null;
	}
}
