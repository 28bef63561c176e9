/*
 * Represents a category header row and maps a category id to a drawable resource. The drawable is
 * looked up by a name built from the id, using a large or small prefix. When no drawable has that
 * name, the default icon of the matching size is used. Each result is cached by name. A lazily
 * created shared instance is also available.
 */
package app.model;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import res.DrawableIds;

public class CategoryItem extends BaseItem {
	private static CategoryItem instance;
	public int id;
	public int count;
	public int countLabel;
	public int timestamp;
	public Bundle extras;
	public boolean isNew;
	public boolean isUpdated;
	public int kind;
	public boolean hasCategoryIcon;
	/**
	 * Keyed by the generated resource name. Fallback ids are cached as well, so a name with no
	 * drawable is looked up only once.
	 */
	private static HashMap<String, Integer> iconCache = new HashMap<>();
	private static final int fallbackLargeIconRes = DrawableIds.categoryIconLargeDefault;
	private static final int fallbackIconRes = DrawableIds.categoryIconDefault;
	public boolean hasSpecialIcon;

	public static int getFallbackLargeIconRes() {
		return fallbackLargeIconRes;
	}

	public static int getFallbackIconRes() {
		return fallbackIconRes;
	}

	public static int getCategoryIconRes(int categoryId, boolean largeIcon, Context context) {
		int resource = 0;
		// For example, categoryId 7 with largeIcon true gives "ic_category_large_7", and with
		// largeIcon false gives "ic_category_7".
		String resourceId = (largeIcon ? "ic_category_large_" : "ic_category_") + categoryId;
		if (!iconCache.containsKey(resourceId)) {
			resource = context.getResources().getIdentifier(resourceId, "drawable", context.getPackageName());
			// getIdentifier returns 0 when no drawable has that name, so 0 is replaced by the
			// default of the requested size before caching.
			if (resource == 0) {
				resource = largeIcon ? getFallbackLargeIconRes() : getFallbackIconRes();
			}
			iconCache.put(resourceId, resource);
		} else {
			resource = iconCache.get(resourceId);
		}

		return resource;
	}

	/**
	 * Lazily created shared instance with kind 1, and noteId (the item id) and id 0.
	 */
	public static CategoryItem getInstance() {
		if (instance == null) {
			instance = new CategoryItem();
			instance.kind = 1;
			instance.noteId = 0;
			instance.id = 0;
		}
		return instance;
	}
}
