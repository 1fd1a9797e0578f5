/*
 * Models a music artist as a group of albums and resolves its members and groups against the
 * library's "music.artists" groups. The constructor stores the key as "metadata.artist" and calls
 * repair, which may split a multi-part name into members and fill an empty artist with matching
 * albums from its children group. Members come from the "|"-separated "metadata.members" value or
 * else from "async.metadata.members", whose entries are query-parameter strings; groups come from
 * "async.metadata.groups". Each entry becomes either a library artist group or a plain name. A
 * static block registers providers for these lists, their JSON forms and a thread name.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pObjectProviders;

public class pMusic_Artist extends pMediaDocumentGroupGroup_Music {

  /**
   * Shared by every artist. The static block below adds five ascending metadata comparators in the
   * order release date, year, album, disc, track, and getListComparator returns this instance to
   * order the artist's entries.
   */
  public final static pComparator COMPARATOR_ASCENDING = new pComparator();

  static {
    COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.RELEASE_DATE.getComparator(true));
    COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.YEAR.getComparator(true));
    COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.ALBUM.getComparator(true));
    COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.DISC.getComparator(true));
    COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TRACK.getComparator(true));
  }

  /**
   * Group key for an artist name. Against another artist key, equality follows the library's case
   * rule, so with ignoreCase on "abba" and "ABBA" count as the same key. Against any other object
   * it falls back to the parent key's equals.
   */
  public static class pMusic_ArtistKey extends pMediaLibrary.pGroupKey_Single {

    public pMusic_ArtistKey(pMediaLibrary p_library, String p_artist) {
      super(p_library, p_artist);
    }

    @Override
    public boolean equals(Object p_object) {
      if (p_object instanceof pMusic_ArtistKey) {
        return pMusic_Artist.artistEquals(getMediaLibrary(), getName(), ((pMusic_ArtistKey) p_object).getName());
      } else
        return super.equals(p_object);
    }

  }

  public pMusic_Artist(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
    super(p_list, p_docs, p_key, p_id);
    // The group key doubles as the artist name in the metadata.
    getMetaData().putValue("metadata.artist", p_key);
    repair();
  }

  @Override
  public String getType() {
    return "Music Artist";
  }

  /**
   * Runs from the constructor in two steps. First, when no valid members property exists and the
   * name splits into more than one token on pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, the tokens
   * are stored as members with a "|" before each one; tokens A and B give "|A|B". Second, an
   * artist that is still empty takes albums from its children group.
   */
  private void repair() {

    String i_v = getProperty("metadata.members");
    if (!pString.isValid(i_v)) {
      pStringTokenizer i_st = new pStringTokenizer(getName(), pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
      if (i_st.countTokens() > 1) {
        pBaseStringBuilder i_bs = new pBaseStringBuilder();
        while (i_st.hasMoreTokens()) {
          i_bs.append('|');
          i_bs.append(i_st.nextToken());
        }

        setProperty("metadata.members", i_bs.toString());
      }
    }

    // An artist that already holds entries keeps them as they are; only an empty one is filled.
    if (size() > 0)
      return;

    if (getChildrenGroup() == null)
      return;

    // An album joins only when its additional name matches the artist name under the library's
    // case rule.
    for (Object i_obj : getChildrenGroup().getList().getObjectList())
      if (i_obj instanceof pMusic_Album)
        if (artistEquals(((pMusic_Album) i_obj).getAdditionalName(), getName()))
          addElement(((pMusic_Album) i_obj));

  }

  @Override
  public Comparator<Object> getListComparator() {
    return COMPARATOR_ASCENDING;
  }

  /**
   * Collects the artists in the parent list that share this artist's "async.metadata.ids" value,
   * in the order of the parent's list comparator. Returns null, not an empty list, when the id is
   * missing or ends in ":null" or ":error". The parent must be a pMediaDocumentGroupGroupList,
   * because it is cast to that type.
   */
  public List<pMusic_Artist> getObjectFullList() {
    String i_id = pString.valueOf(getValue("async.metadata.ids"), null);
    if (!pString.isValid(i_id) || pString.endsWith(i_id, ":null") || pString.endsWith(i_id, ":error"))
      return null;

    ArrayList<pMusic_Artist> i_result = new ArrayList<pMusic_Artist>();
    pMediaLibrary.pMediaDocumentGroupGroupList i_parent = (pMediaLibrary.pMediaDocumentGroupGroupList) getParent();
    for (Object i_obj : i_parent.getList().getObjectList(i_parent.getListComparator())) {
      if (!(i_obj instanceof pMusic_Artist))
        continue;

      String i_aid = pString.valueOf(((pMusic_Artist) i_obj).getValue("async.metadata.ids"), null);
      // Exact string comparison; if this artist is in the parent list, it matches itself and
      // appears in the result.
      if (pString.fastEquals(i_aid, i_id))
        i_result.add((pMusic_Artist) i_obj);
    }

    return i_result;
  }

  /**
   * Instance shortcut that uses this artist's own library for the case rule.
   */
  public boolean artistEquals(String p_a, String p_b) {
    return artistEquals(getMediaLibrary(), p_a, p_b);
  }

  /**
   * Case sensitivity follows the library's ignoreCase setting. p_a must be non-null, since its own
   * method is called.
   */
  public static boolean artistEquals(pMediaLibrary p_library, String p_a, String p_b) {
    return p_library.ignoreCase() ? p_a.equalsIgnoreCase(p_b) : p_a.equals(p_b);
  }

  /**
   * Resolves each trimmed "|"-separated token to the library's "music.artists" group of that name.
   * A token with no such group is kept as a string, so the list can mix group objects and strings.
   * An invalid list gives null.
   */
  private ArrayList<Object> getArtists(String i_list) {
    if (!pString.isValid(i_list))
      return null;

    final ArrayList<Object> i_result = new ArrayList<Object>(pStringTrimTokenizer.countTokens(i_list, '|'));
    String i_token = null;
    // One-element cursor that keeps the tokenizer's position between nextToken calls.
    int[] i_data = new int[1];
    while ((i_token = pStringTrimTokenizer.nextToken(i_list, '|', i_data)) != null) {
      pMediaLibrary.pMediaDocumentGroupGroup i_artist = getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_token);
      if (i_artist != null)
        i_result.add(i_artist);
      else
        i_result.add(i_token);
    }
    return i_result;
  }

  /**
   * Each "|"-separated entry is a query-parameter string, and entries without
   * "async.metadata.artist" are skipped. The name is looked up in "music.artists", then in its
   * "The ..." form. A found group whose "async.metadata.ids" differs from a non-empty entry id is
   * treated as a different artist, so only the name string is added. Unfound names are added as
   * strings, with "Name, The" rewritten to "The Name".
   */
  private ArrayList<Object> getAsyncArtists(String i_list) {
    if (!pString.isValid(i_list))
      return null;

    final ArrayList<Object> i_result = new ArrayList<Object>(pStringTrimTokenizer.countTokens(i_list, '|'));
    // Cursor for nextSubstring; elements 1 and 2 are handed to pDefaultQueryParameters to select
    // the current entry of i_list.
    int[] i_data = pStringTrimTokenizer.nextSubstringData();
    while (pStringTrimTokenizer.nextSubstring(i_list, '|', i_data)) {
      pQueryParameters i_query = new pDefaultQueryParameters(i_list, i_data[1], i_data[2]);

      String i_name = i_query.getQueryParameter("async.metadata.artist");
      if (!pString.isValid(i_name))
        continue;

      String i_id = i_query.getQueryParameter("async.metadata.ids");
      pMediaLibrary.pMediaDocumentGroupGroup i_artist = getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_name);

      // "Name, The" is also looked up as "The Name"
      String i_the_name = null;
      // Example: "Beatles, The" has 12 characters. Dropping the last 5 (", The") leaves "Beatles",
      // which is looked up again as "The Beatles". Caching in i_the_name means the rewrite is
      // built at most once per entry.
      if (i_artist == null && i_name.endsWith(", The"))
        i_artist = getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_the_name == null ? (i_the_name = pStringUtil
            .concat("The ", i_name, 0, i_name.length() - ", The".length()).trim()) : i_the_name);

      if (i_artist != null) {
        // An entry without an id links to the group by name alone.
        if (pString.isValid(i_id)) {
          String i_aid = pString.valueOf(i_artist.getValue("async.metadata.ids"), null);
          if (!pString.equals(i_aid, i_id)) {
            i_result.add(i_name);
            continue;
          }
        }

        i_result.add(i_artist);
      } else if (i_name.endsWith(", The"))
        i_result.add(i_the_name == null ? (i_the_name = pStringUtil.concat("The ", i_name, 0,
            i_name.length() - ", The".length()).trim()) : i_the_name);
      else
        i_result.add(i_name);
    }
    return i_result;
  }

  /**
   * A valid "metadata.members" provider value wins and is resolved by getArtists. Otherwise the
   * async members are parsed by getAsyncArtists, and the result is null when neither value is
   * valid.
   */
  public ArrayList<Object> getMembers() {
    String i_members = pStringProviders.getDefaultInstance("metadata.members", false).toString(this);
    if (pString.isValid(i_members))
      return getArtists(i_members);

    return getAsyncArtists(pString.valueOf(getValue("async.metadata.members"), null));
  }

  /**
   * Groups are read only from their async form, so this returns null when none are stored.
   */
  public ArrayList<Object> getGroups() {
    return getAsyncArtists(pString.valueOf(getValue("async.metadata.groups"), null));
  }

  static {
    // Registers the "thread.name" text for artists as the type and display name joined by ": ",
    // for example "Music Artist: " followed by the display name.
    new pStringProviders.pDefaultStringProvider<pMusic_Artist>("thread.name", pMusic_Artist.class) {

      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMusic_Artist p_object) {
        return pStringUtil.concat(p_object.getType(), ": ", p_object.getDisplayName());
      }
    }.register();

    // Object provider for "metadata.groups". It applies the same lookup, "The ..." fallback and id
    // check as getAsyncArtists to "async.metadata.groups", giving a mix of artist groups and name
    // strings, or null when nothing is stored.
    pObjectProviders.getDefaultInstance("metadata.groups").addObjectProvider(pMusic_Artist.class, new pObjectProviders.pObjectProvider<pMusic_Artist>() {

      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMusic_Artist p_object) {

        String i_groups = pString.valueOf(p_object.getValue("async.metadata.groups"), null);
        if (!pString.isValid(i_groups))
          return null;

        ArrayList<Object> i_result = new ArrayList<Object>();
        int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while (pStringTrimTokenizer.nextSubstring(i_groups, '|', i_data)) {
          pQueryParameters i_query = new pDefaultQueryParameters(i_groups, i_data[1], i_data[2]);

          String i_name = i_query.getQueryParameter("async.metadata.artist");
          if (!pString.isValid(i_name))
            continue;

          String i_id = i_query.getQueryParameter("async.metadata.ids");
          pMediaLibrary.pMediaDocumentGroupGroup i_artist = p_object.getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_name);

          String i_the_name = null;
          if (i_artist == null && i_name.endsWith(", The"))
            i_artist = p_object.getMediaLibrary().getMediaDocumentGroupGroup("music.artists",
                i_the_name == null ? (i_the_name = pStringUtil
                    .concat("The ", i_name, 0, i_name.length() - ", The".length()).trim())
                    : i_the_name);

          if (i_artist != null) {
            if (pString.isValid(i_id)) {
              String i_aid = pString.valueOf(i_artist.getValue("async.metadata.ids"), null);
              if (!pString.equals(i_aid, i_id)) {
                i_result.add(i_name);
                continue;
              }
            }

            i_result.add(i_artist);
          } else if (i_name.endsWith(", The"))
            i_result.add(i_the_name == null ? (i_the_name = pStringUtil.concat("The ", i_name, 0,
                i_name.length() - ", The".length()).trim()) : i_the_name);
          else
            i_result.add(i_name);
        }
        return i_result;
      }
    });

    // JSON form of the groups: an object with a "values" array. Id mismatches and unmatched names
    // become plain strings, with "Name, The" rewritten. Resolved artists become objects whose
    // "name" is the entry's name as written, even when the match came through its "The ..." form.
    pStringProviders.getDefaultInstance("metadata.groups".concat(".json"), false).addStringProvider(pMusic_Artist.class, new pStringProviders.pStringProvider<pMusic_Artist>() {

      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMusic_Artist p_object) {

        String i_groups = pString.valueOf(p_object.getValue("async.metadata.groups"), null);
        if (!pString.isValid(i_groups))
          return null;

        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        i_result.addArray("values");

        int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while (pStringTrimTokenizer.nextSubstring(i_groups, '|', i_data)) {
          pQueryParameters i_query = new pDefaultQueryParameters(i_groups, i_data[1], i_data[2]);

          String i_name = i_query.getQueryParameter("async.metadata.artist");
          if (!pString.isValid(i_name))
            continue;

          String i_rname = null;
          String i_id = i_query.getQueryParameter("async.metadata.ids");
          pMediaLibrary.pMediaDocumentGroupGroup i_artist = p_object.getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_name);
          if (i_artist == null && i_name.endsWith(", The"))
            i_artist = p_object.getMediaLibrary().getMediaDocumentGroupGroup("music.artists",
                i_rname = pStringUtil.concat("The ", i_name, 0, i_name.length() - ", The".length())
                    .trim());

          if (i_artist != null) {
            if (pString.isValid(i_id)) {
              String i_aid = pString.valueOf(i_artist.getValue("async.metadata.ids"), null);
              if (!pString.equals(i_aid, i_id)) {
                i_result.addArrayValue(i_name);
                continue;
              }
            }

            // Each object carries the group's getID and getListID values next to the name.
            i_result.addArrayObject();
            i_result.addMember("name", i_name);
            i_result.addMember("id", i_artist.getID());
            i_result.addMember("lid", i_artist.getListID());
            i_result.closeObject();
          } else if (i_name.endsWith(", The"))
            i_result.addArrayValue(i_rname != null ? i_rname : new StringBuilder("The ")
                .append(i_name.substring(0, i_name.length() - ", The".length()).trim()).toString());
          else
            i_result.addArrayValue(i_name);
        }

        i_result.closeArray();
        return i_result.toString();
      }
    });

    // Delegates to getMembers, so property members take precedence over async members here as
    // well.
    pObjectProviders.getDefaultInstance("metadata.members").addObjectProvider(pMusic_Artist.class, new pObjectProviders.pObjectProvider<pMusic_Artist>() {

      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMusic_Artist p_object) {
        return p_object.getMembers();
      }
    });

    // JSON members in two stages. Tokens of "metadata.members" become name/id/lid objects when a
    // group of that name exists, and strings otherwise. Only when that value is invalid are the
    // async members parsed, with the same fallback and id check as for groups, and each object
    // also gains "enabled". Null when neither value is valid.
    pStringProviders.getDefaultInstance("metadata.members".concat(".json"), false).addStringProvider(pMusic_Artist.class, new pStringProviders.pStringProvider<pMusic_Artist>() {

      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMusic_Artist p_object) {

        String i_members;
        // Read directly with getValue, whereas getMembers goes through the "metadata.members"
        // string provider.
        i_members = pString.valueOf(p_object.getValue("metadata.members"), null);

        if (pString.isValid(i_members)) {
          pJSONObjectBuilder i_result = new pJSONObjectBuilder();
          i_result.addArray("values");
          String i_token = null;
          int[] i_data = new int[1];
          while ((i_token = pStringTrimTokenizer.nextToken(i_members, '|', i_data)) != null) {
            pMediaLibrary.pMediaDocumentGroupGroup i_artist = p_object.getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_token);
            if (i_artist != null) {
              i_result.addArrayObject();
              i_result.addMember("name", i_token);
              i_result.addMember("id", i_artist.getID());
              i_result.addMember("lid", i_artist.getListID());
              i_result.closeObject();
            } else
              i_result.addArrayValue(i_token);
          }
          i_result.closeArray();
          return i_result.toString();
        }

        i_members = pString.valueOf(p_object.getValue("async.metadata.members"), null);

        if (pString.isValid(i_members)) {
          pJSONObjectBuilder i_result = new pJSONObjectBuilder();
          i_result.addArray("values");
          String i_token = null;
          int[] i_data = new int[1];
          while ((i_token = pStringTrimTokenizer.nextToken(i_members, '|', i_data)) != null) {
            // Each entry here is cut out by nextToken and parsed as its own string, rather than
            // through substring bounds as in the groups providers.
            pQueryParameters i_query = new pDefaultQueryParameters(i_token);

            String i_name = i_query.getQueryParameter("async.metadata.artist");
            if (!pString.isValid(i_name))
              continue;

            String i_rname = null;
            String i_id = i_query.getQueryParameter("async.metadata.ids");
            pMediaLibrary.pMediaDocumentGroupGroup i_artist = p_object.getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_name);
            // An entry with no "async.metadata.active" parameter counts as active, since the
            // default passed is "true".
            boolean i_active = pBooleanUtil.convert(i_query.getQueryParameter("async.metadata.active", "true"));

            if (i_artist == null && i_name.endsWith(", The"))
              i_artist = p_object.getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_rname = pStringUtil
                  .concat("The ", i_name, 0, i_name.length() - ", The".length()).trim());

            if (i_artist != null) {
              if (pString.isValid(i_id)) {
                String i_aid = pString.valueOf(i_artist.getValue("async.metadata.ids"), null);
                if (!pString.equals(i_aid, i_id)) {
                  i_result.addArrayValue(i_name);
                  continue;
                }
              }

              i_result.addArrayObject();
              i_result.addMember("name", i_name);
              i_result.addMember("id", i_artist.getID());
              i_result.addMember("lid", i_artist.getListID());
              i_result.addMember("enabled", i_active);
              i_result.closeObject();
            } else if (i_name.endsWith(", The"))
              i_result.addArrayValue(i_rname != null ? i_rname
                  : pStringUtil.concat("The ", i_name, 0, i_name.length() - ", The".length()).trim());
            else
              i_result.addArrayValue(i_name);
          }
          i_result.closeArray();
          return i_result.toString();
        }

        return null;
      }
    });
  }

}
