/*
 * Matches the typed text against SearchActivity's static township and attraction lists and writes
 * the hits back into the owning adapter. The kind of input chooses the field. Digits match code
 * prefixes, Latin text matches the reference name without regard to case, and any other text
 * matches Chinese full names and then attraction names or keywords. performFiltering builds a
 * fresh list, and publishResults replaces the adapter's contents with it.
 */
package com.gallatec.taiwansuperweather;

import android.text.TextUtils;
import android.widget.Filter;

import com.gallatec.taiwansuperweather.app.ParsedCodes;
import com.gallatec.taiwansuperweather.app.Region;
import com.gallatec.taiwansuperweather.app.RegionRecord;

import java.util.ArrayList;
import java.util.List;

class SearchResultFilter extends Filter {

    final SearchResultAdapter owner;

    SearchResultFilter(SearchResultAdapter owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults result = new FilterResults();
        // An empty query shows every township again, as a copy, so the adapter never holds the
        // static list.
        if (TextUtils.isEmpty(constraint)) {
            result.values = new ArrayList<RegionRecord>(SearchActivity.townshipList);
            result.count = SearchActivity.townshipList.size();
        } else if (TextUtils.isDigitsOnly(constraint)) {
            final String compare = constraint.toString();
            final List<Region> list = new ArrayList<Region>();
            for (final RegionRecord record : SearchActivity.townshipList) {
                if (record.code.startsWith(compare)) {
                    list.add(record);
                }
            }
            result.values = list;
            result.count = list.size();
        } else if (constraint.toString().matches("[a-zA-Z’'., ]*")) {
            // A plain apostrophe is read as the typographic one the references use, e.g. Da’an.
            final String compare = constraint.toString().toLowerCase().replace('\'', '’');
            final List<Region> list = new ArrayList<Region>();
            for (final RegionRecord record : SearchActivity.townshipList) {
                if (record.reference.toLowerCase().contains(compare)) {
                    list.add(record);
                }
            }
            result.values = list;
            result.count = list.size();
        } else {
            String compare = constraint.toString();
            // The query is normalised so that 台 also finds names written with 臺.
            while (compare.contains("台")) {
                compare = compare.replace("台", "臺");
            }
            final List<Region> regions = new ArrayList<Region>();
            // Townships are added first, so they are listed above attractions.
            for (final RegionRecord record : SearchActivity.townshipList) {
                if (record.fullName.contains(compare)) {
                    regions.add(record);
                }
            }
            // Only the first matching rule applies, so longer phrases are checked first. Without
            // the 單車道 branch, 單車道 would reach the 車道 branch and become 單自行車道.
            String rewritten;
            if (compare.contains("腳踏車道")) {
                rewritten = compare.replace("腳踏車道", "自行車道");
            } else if (compare.contains("鐵馬道")) {
                rewritten = compare.replace("鐵馬道", "自行車道");
            } else if (compare.contains("單車道")) {
                rewritten = compare.replace("單車道", "自行車道");
            } else if (compare.contains("腳踏車")) {
                rewritten = compare.replace("腳踏車", "自行車");
            } else if (compare.contains("車道") && !compare.contains("自行車道")) {
                rewritten = compare.replace("車道", "自行車道");
            } else if (compare.contains("鐵馬")) {
                rewritten = compare.replace("鐵馬", "自行車");
            } else if (compare.contains("單車")) {
                rewritten = compare.replace("單車", "自行車");
            } else if (compare.contains("腳踏")) {
                rewritten = compare.replace("腳踏", "自行");
            } else {
                rewritten = compare;
            }
            // An attraction matches if its name contains the normalised query, or its keywords
            // contain the whole rewritten query. Failing both, it matches if every space-separated
            // word of the rewrite is among its keywords.
            final String[] keywords = rewritten.split(" ");
            for (final ParsedCodes record : SearchActivity.attractionList) {
                if (record.name.contains(compare) || record.keywords.contains(rewritten)) {
                    regions.add(record);
                } else {
                    boolean isValid = true;
                    for (int i = 0; i < keywords.length; i++) {
                        isValid &= record.keywords.contains(keywords[i]);
                    }
                    if (isValid) {
                        regions.add(record);
                    }
                }
            }
            result.values = regions;
            result.count = regions.size();
        }
        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Runs on the UI thread; the adapter is cleared and refilled rather than replaced.
        owner.clear();
        for (Region region : (List<Region>) results.values) {
            owner.add(region);
        }
        owner.notifyDataSetChanged();
    }
}
