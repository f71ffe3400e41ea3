/*
 * Fills a BookmarkEntry's package-private fields through chained setters, each returning this
 * builder, and hands back that entry from build.
 */
package com.fenmeria.easebackup.data;

/**
 * Builds a BookmarkEntry from the columns of one browser bookmark.
 */
public class BookmarkEntryBuilder {

	/**
	 * Every setter writes into this one entry; unset fields keep Java defaults, such as null
	 * images and zero visits, and the folder path has no setter.
	 */
	private final BookmarkEntry entry = new BookmarkEntry();

	public BookmarkEntryBuilder setTitle(String title) {
		entry.title = title;
		return this;
	}

	public BookmarkEntryBuilder setUrl(String url) {
		entry.url = url;
		return this;
	}

	public BookmarkEntryBuilder setCreated(long created) {
		entry.created = created;
		return this;
	}

	public BookmarkEntryBuilder setDate(long date) {
		entry.date = date;
		return this;
	}

	public BookmarkEntryBuilder setVisits(int visits) {
		entry.visits = visits;
		return this;
	}

	public BookmarkEntryBuilder setFavicon(byte[] favicon) {
		entry.favicon = favicon;
		return this;
	}

	public BookmarkEntryBuilder setThumbnail(byte[] thumbnail) {
		entry.thumbnail = thumbnail;
		return this;
	}

	public BookmarkEntryBuilder setTouchIcon(byte[] touchIcon) {
		entry.touchIcon = touchIcon;
		return this;
	}

	/**
	 * Returns the same instance on every call, so setters used afterwards still change an entry
	 * already built.
	 */
	public BookmarkEntry build() {
		return entry;
	}
}
