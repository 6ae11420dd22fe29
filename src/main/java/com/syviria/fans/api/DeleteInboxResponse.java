package com.syviria.fans.api;

/**
 * Reply to deleting an inbox message: the same SubAction, and so the same shape, as marking it
 * read.
 */
public class DeleteInboxResponse extends InboxReadResponse {
}
