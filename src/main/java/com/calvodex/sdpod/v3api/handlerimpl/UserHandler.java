/*
 * Serves the user entity exactly as the default handler does; its select query without columns is
 * the one the parent builds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of users.
 */
public class UserHandler extends DefaultEntityHandler {

	public UserHandler(Entity entity) {
		super(entity);
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return super.getSelectQueryWithoutSelectColumns();
	}
}
