package tv.selridor.ptools.string;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.pTextIndexer;
import tv.selridor.ptools.lang.util.pAppendableUtil;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.script.jll.pJLLScriptEngine;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * A string resolver can be used to resolve or expand variable strings, like in
 * ${AGE.IN.YEARS}.
 *
 */
public abstract class pAbstractStringResolver {

	public final static String TRACE_PREFIX="StringResolver";

	public static final ArrayList<Map<CharSequence,Object>> VARIABLES_SYSTEM_PROPERTIES = new ArrayList<>(1);

	static {
		// This is a read-only view of the system properties plus three config folder keys, which
		// pConfigUtil answers as absolute paths. Only containsKey, get and size give answers. The
		// other methods return null or false or do nothing, so the map supports lookups but not
		// iteration or changes. Keys are compared by their toString().
		VARIABLES_SYSTEM_PROPERTIES.add(new Map<CharSequence,Object>() {

			@Override
			public void clear() {
			}

			@Override
			public boolean containsKey(Object key) {
				String i_skey=key.toString();
				if(i_skey.equals("config.folder.temp")) return true;
				if(i_skey.equals("config.folder.conf")) return true;
				if(i_skey.equals("config.folder.local")) return true;
				return System.getProperties().containsKey(i_skey);
			}

			@Override
			public boolean containsValue(Object value) {
				return false;
			}

			@Override
			public Set<java.util.Map.Entry<CharSequence, Object>> entrySet() {
				return null;
			}

			@Override
			public String get(Object key) {
				String i_skey=key.toString();
				if(i_skey.equals("config.folder.temp")) return pConfigUtil.getTempFolder().getAbsolutePath();
				if(i_skey.equals("config.folder.conf")) return pConfigUtil.getConfFolder().getAbsolutePath();
				if(i_skey.equals("config.folder.local")) return pConfigUtil.getLocalFolder().getAbsolutePath();
				return System.getProperty(key.toString());
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public Set<CharSequence> keySet() {
				return null;
			}

			@Override
			public Object put(CharSequence key, Object value) {
				return null;
			}

			@Override
			public void putAll(Map<? extends CharSequence, ? extends Object> t) {
			}

			@Override
			public Object remove(Object key) {
				return null;
			}

			@Override
			public int size() {
				// Three are added for the config.folder keys.
				return System.getProperties().size()+3;
			}

			@Override
			public Collection<Object> values() {
				return null;
			}


		});
	}

	/**
	 * <p>Base class for functions with two string arguments, like contains('a','b').</p>
	 */
	private static abstract class pAbstractSuperFunction2 {
		/**
		 * Ranges are [p_as,p_ae) in p_a and [p_bs,p_be) in p_b, and both may lie in the same
		 * sequence.
		 */
		public abstract Object execute(CharSequence p_a,int p_as,int p_ae,CharSequence p_b,int p_bs,int p_be);

		public abstract void append(pAppendable p_result,CharSequence p_a, int p_as,int p_ae,CharSequence p_b,int p_bs,int p_be);

	}
	private static final pHashMapUtil.pHashMap_CharSequence<pAbstractSuperFunction2> m_fs;

	static {
		m_fs=new pHashMapUtil.pHashMap_CharSequence<pAbstractSuperFunction2>();

		m_fs.put("contains",new pAbstractSuperFunction2() {
			public Object execute(CharSequence p_a,int p_as,int p_ae,CharSequence p_b,int p_bs,int p_be) {
				// indexOfString returns an index into the whole sequence, so a match is any index
				// at or after p_as, not at or after 0.
				if(pString.indexOfString(p_a, p_as, p_ae, p_b, p_bs, p_be)>=p_as) return true;
				return false;
			}
			public void append(pAppendable p_result,CharSequence p_a, int p_as,int p_ae,CharSequence p_b,int p_bs,int p_be) {
				p_result.append(pString.indexOfString(p_a, p_as, p_ae, p_b, p_bs, p_be) >= p_as ? "true" : "false");
			}
		});

		m_fs.put("startsWith",new pAbstractSuperFunction2() {
			public Object execute(CharSequence p_a,int p_as,int p_ae,CharSequence p_b,int p_bs,int p_be) {
				return pString.startsWith(p_a, p_as, p_ae, p_b, p_bs, p_be);
			}
			public void append(pAppendable p_result,CharSequence p_a, int p_as,int p_ae,CharSequence p_b,int p_bs,int p_be) {
				p_result.append(pString.startsWith(p_a, p_as, p_ae, p_b, p_bs, p_be) ?"true":"false");
			}
		});

		m_fs.put("url-and-param",new pAbstractSuperFunction2() {
			public Object execute(CharSequence p_a,int p_as,int p_ae,CharSequence p_b,int p_bs,int p_be) {
				// The capacity is both lengths plus one for the separator.
				pStringBuilder i_result=new pStringBuilder(p_ae-p_as+1+p_be-p_bs);
				append(i_result,p_a,p_as,p_ae,p_b,p_bs,p_be);
				return i_result;
			}
			// This adds b as a query parameter. "a.html" with "x=1" gives "a.html?x=1";
			// "a.html?y=2" with "x=1" gives "a.html?y=2&x=1". Only a's own range is searched for
			// '?'.
			public void append(pAppendable p_result,CharSequence p_a, int p_as,int p_ae,CharSequence p_b,int p_bs,int p_be) {
				if(pString.indexOf(p_a, '?', p_as, p_ae)<0) {
					p_result.append(p_a,p_as,p_ae);
					p_result.append('?');
					p_result.append(p_b,p_bs,p_be);
				} else {
					p_result.append(p_a,p_as,p_ae);
					p_result.append('&');
					p_result.append(p_b,p_bs,p_be);
				}
			}
		});
	}

	/**
	 * <p>This is an interface for functions that can be applied while resolving a string.</p>
	 */
	public static interface pFunction {
		/**
		 * Return the transformed text or null in case this function has not been
		 * applied.
		 *
		 * @param p_resolver Resolver to use for execution.
		 * @param p_str Full string text
		 * @param p_offset Offset to start from
		 * @param p_endIndex One character after the end (so like a length)
		 * @return The transformed string, or null in case this function is not applicable
		 */
		public Object resolve(pAbstractStringResolver p_resolver,CharSequence p_str,int p_offset,int p_endIndex);

		/**
		 * Same as resolve, but instead of returning a value, it appends to an existing
		 * buffer. Returns true in case it has been executed.
		 *
		 * @param p_resolver Resolver to use for execution.
		 * @param p_result Append the result to this result
		 * @param p_str Full string text
		 * @param p_offset Offset to start from
		 * @param p_endIndex One character after the end (so like a length)
		 * @return True in case this function has been applied, false in case not.
		 */
		public boolean resolve(pAbstractStringResolver p_resolver,pAppendable p_result,CharSequence p_str,int p_offset,int p_endIndex);
	}

	/**
	 * <p>This is a convenience class for functions, the text in the substrings is transformed.</p>
	 */
	public static abstract class pFunction_String implements pFunction {
		private String m_data_prefix;
		private int m_data_prefix_length;

		public pFunction_String(String p_prefix) {
			this.m_data_prefix=p_prefix;
			// The cached length includes the colon, so the transformed text starts right after it.
			this.m_data_prefix_length=p_prefix.length();
		}

		@Override
		public Object resolve(pAbstractStringResolver p_resolver, CharSequence p_str, int p_offset, int p_endIndex) {
			if(this.m_data_prefix==null) return null;
			if(pString.startsWith(p_str, p_offset, p_endIndex, this.m_data_prefix)) {
				// The text after the prefix is first looked up as a variable name. A known value
				// is transformed. An unknown name transforms the literal text, so
				// ${uppercase:NAME} uppercases NAME's value if it exists and the word "NAME"
				// otherwise. A value that is not a CharSequence gives "".
				Object i_value=p_resolver.resolveImpl(p_str, p_offset+this.m_data_prefix_length, p_endIndex);
				if(i_value==null) return transform(p_resolver, p_str, p_offset+this.m_data_prefix_length, p_endIndex);
				if(i_value instanceof CharSequence) return transform(p_resolver,(CharSequence)i_value, 0, ((CharSequence)i_value).length());
				return "";
			} else return null;
		}

		@Override
		public boolean resolve(pAbstractStringResolver p_resolver, pAppendable i_result, CharSequence p_str, int p_offset, int p_endIndex) {
			if(this.m_data_prefix==null) return false;
			if(pString.startsWith(p_str, p_offset, p_endIndex, this.m_data_prefix)) {
				Object i_value=p_resolver.resolveImpl(p_str, p_offset+this.m_data_prefix.length(), p_endIndex);
				// This is the same lookup as in the other resolve. A value that is neither null
				// nor a CharSequence appends nothing but still counts as applied.
				if(i_value==null) transform(p_resolver, i_result, p_str, p_offset+this.m_data_prefix.length(), p_endIndex);
				if(i_value instanceof CharSequence) transform(p_resolver, i_result,(CharSequence)i_value, 0, ((CharSequence)i_value).length());
				return true;
			} else return false;
		}

		/**
		 * Transform a snippet of characters into an object, for instance JLL or URL-encoded text.
		 *
		 * @param p_resolver Resolver
		 * @param p_value String to transform
		 * @param p_offset Offset of string to transform
		 * @param p_endIndex Index+1 of string to transform
		 * @return Transformed value.
		 */
		public abstract Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex);

		/**
		 * Append the transformed text.
		 *
		 * @param p_resolver Resolver
		 * @param i_result Append the transformed value to this result.
		 * @param p_value String to transform
		 * @param p_offset Offset of string to transform
		 * @param p_endIndex Index+1 of string to transform
		 */
		public abstract void transform(pAbstractStringResolver p_resolver, pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex);
	}


	/**
	 * Flag to enable escaping.
	 */
	private boolean m_flag_escape=true;

	/**
	 * This says whether backslash escapes are honoured; the default is true.
	 */
	public boolean doEscape() {
		return this.m_flag_escape;
	}

	/**
	 * Whether to enable(disable) escaping
	 *
	 * @param p_set True in case escaping must be used, false in case it must not be used.
	 */
	public void setEscape(boolean p_set) {
		this.m_flag_escape=p_set;
	}

	/**
	 * <p>Functions that can be applied inside ${...} while expanding a string with
	 * the requested value from the resolver.</p>
	 *
	 * <p>It is like to the same syntax as the bash shell. For instance \${a} resolves
	 * to the text  ${a}. </p>
	 */
	private static final pFunction[] m_functions=new pFunction[] {
			// Usage:${jll:...}
			new pFunction_String("jll:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					pJLLScriptEngine i_engine=new pJLLScriptEngine();
					String i_script=pCharSequenceUtil.substring(p_value, p_offset, p_endIndex);
					try {
						return i_engine.execute(i_script);
					} catch(Throwable ex) {
						if(pStaticTraceImpl.isDebugEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX,"Failed to execute JLL script: ",i_script,ex);
							ex.printStackTrace();
						} else {
							ex.printStackTrace();
						}
					}
					// On failure the error is printed and p_value is returned in place of a script
					// result.
					return p_value;
				}
				@Override
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					Object i_obj=transform(p_resolver,p_value,p_offset,p_endIndex);
					// A null result appends nothing.
					if(i_obj!=null) pAppendableUtil.append(i_result,i_obj);
				}
			},
			// Usage:${bool:...}
			new pFunction_String("bool:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pBooleanUtil.convertXMLvalue(p_value,p_offset,p_endIndex,false);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					i_result.append(pBooleanUtil.convertXMLvalue(p_value,p_offset,p_endIndex,false) ? "true":"false");
				}
			},
			// Usage:${lowercase:...}
			new pFunction_String("lowercase:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pCharSequenceUtil.substring(p_value, p_offset, p_endIndex).toLowerCase();
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pTextIndexer.getDefaultInstance().toLowerCase(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${trim:...}
			new pFunction_String("trim:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					int i_start=pString.trimStart(p_value, p_offset, p_endIndex);
					int i_end=pString.trimEnd(p_value, p_offset, p_endIndex);
					if((i_end-i_start)>0) return pCharSequenceUtil.substring(p_value, i_start, i_end);
					return p_value;
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					int i_start=pString.trimStart(p_value, p_offset, p_endIndex);
					int i_end=pString.trimEnd(p_value, p_offset, p_endIndex);
					// In the appending form, an all-blank range appends nothing.
					if((i_end-i_start)>0) i_result.append(p_value,i_start,i_end);
				}
			},
			// Usage:${uppercase:...}
			new pFunction_String("uppercase:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pCharSequenceUtil.substring(p_value, p_offset, p_endIndex).toUpperCase();
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pTextIndexer.getDefaultInstance().toUpperCase(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${urlencode:...}
			new pFunction_String("urlencode:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pURLEncoder.encode(p_value, p_offset, p_endIndex, pUseEncoding.CHARSET_UTF_8);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pURLEncoder.append(i_result,p_value, p_offset, p_endIndex, pUseEncoding.CHARSET_UTF_8);
				}
			},
			// Usage:${urldecode:...}
			new pFunction_String("urldecode:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pURLDecoder.decode(p_value, p_offset, p_endIndex, pUseEncoding.CHARSET_UTF_8);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pURLDecoder.append(i_result,p_value, p_offset, p_endIndex, pUseEncoding.CHARSET_UTF_8);
				}
			},
			// Usage:${ex:$a+$b} or ${ex:$a-$b} or ${ex:$a<$b} or ${ex:$a>$b} or ${ex:$a<=$b} or ${ex:$a>=$b} or ${ex:$a==$b} or ${ex:$a!=$b}
			new pFunction_String("ex:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					try {
						int i_pos=-1;
						// Two-character operators are checked before '<' and '>' so that "a<=b" is
						// not split at '<'. Each operator must have at least one character before
						// it, so a leading minus is a sign: "-3+2" gives -1, and "-3" alone has no
						// operator. Comparisons return a Boolean; '+' and '-' return an Integer.
						if((i_pos=pString.indexOfString(p_value, p_offset, p_endIndex, "<="))>p_offset) {
							if(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10)<=pIntegerUtil.parseIntTrim(p_value,i_pos+2,p_endIndex, 10)) return true;
							return false;
						} else if((i_pos=pString.indexOfString(p_value, p_offset, p_endIndex, ">="))>p_offset) {
							if(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10)>=pIntegerUtil.parseIntTrim(p_value,i_pos+2,p_endIndex, 10)) return true;
							return false;
						} else if((i_pos=pString.indexOfString(p_value, p_offset, p_endIndex, "=="))>p_offset) {
							int a=pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10);
							int b=pIntegerUtil.parseIntTrim(p_value,i_pos+2,p_endIndex, 10);
							if(a==b) return true;
							return false;
						} else if((i_pos=pString.indexOfString(p_value, p_offset, p_endIndex, "!="))>p_offset) {
							if(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10)!=pIntegerUtil.parseIntTrim(p_value,i_pos+2,p_endIndex, 10)) return true;
							return false;
						} else if((i_pos=pString.indexOf(p_value, '+', p_offset, p_endIndex))>p_offset) {
							return (pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10)+pIntegerUtil.parseIntTrim(p_value,i_pos+1,p_endIndex, 10));

						} else if((i_pos=pString.indexOf(p_value, '-', p_offset, p_endIndex))>p_offset) {
							return (pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10)-pIntegerUtil.parseIntTrim(p_value,i_pos+1,p_endIndex, 10));

						} else if((i_pos=pString.indexOf(p_value, '<', p_offset, p_endIndex))>p_offset) {
							if(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10)<pIntegerUtil.parseIntTrim(p_value,i_pos+1,p_endIndex, 10)) return true;
							return false;
						} else if((i_pos=pString.indexOf(p_value, '>', p_offset, p_endIndex))>p_offset) {
							if(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10)>pIntegerUtil.parseIntTrim(p_value,i_pos+1,p_endIndex, 10)) return true;
							return false;
						}
					} catch(Exception ex) {
						ex.printStackTrace();
						return 0;
					}
					return pCharSequenceUtil.substring(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					Object i_obj=transform(p_resolver,p_value,p_offset,p_endIndex);
					if(i_obj!=null) pAppendableUtil.append(i_result,i_obj);
				}
			},
			// Usage:${max:...}
			new pFunction_String("max:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					// The two integers are separated by the first space: ${max:3 7} is 7. Without
					// a space, the text is kept.
					int i_pos=pString.indexOf(p_value, ' ', p_offset, p_endIndex);
					if(i_pos>0) return Math.max(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10),pIntegerUtil.parseIntTrim(p_value,i_pos+1,p_endIndex, 10));
					return pCharSequenceUtil.substring(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					int i_pos=pString.indexOf(p_value, ' ', p_offset, p_endIndex);
					if(i_pos>0) i_result.append(pString.toString(Math.max(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10),pIntegerUtil.parseIntTrim(p_value,i_pos+1,p_endIndex, 10))));
					else i_result.append(p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${min:...}
			new pFunction_String("min:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					int i_pos=pString.indexOf(p_value, ' ', p_offset, p_endIndex);
					if(i_pos>0) return Math.min(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10),pIntegerUtil.parseIntTrim(p_value,i_pos+1,p_endIndex, 10));
					return pCharSequenceUtil.substring(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					int i_pos=pString.indexOf(p_value, ' ', p_offset, p_endIndex);
					if(i_pos>0) i_result.append(pString.toString(Math.min(pIntegerUtil.parseIntTrim(p_value,p_offset,i_pos, 10),pIntegerUtil.parseIntTrim(p_value,i_pos+1,p_endIndex, 10))));
					else i_result.append(p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${fl:...}
			new pFunction_String("fl:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pTextIndexer.getDefaultInstance().firstLetter(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pTextIndexer.getDefaultInstance().firstLetter(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${sorting:...}
			new pFunction_String("sorting:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pTextIndexer.getDefaultInstance().toSorting(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pTextIndexer.getDefaultInstance().toSorting(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${basename:...}
			new pFunction_String("basename:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pFilenameUtil.basename(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pFilenameUtil.basename(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${wbasename:...}
			new pFunction_String("wbasename:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pFilenameUtil.wbasename(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pFilenameUtil.wbasename(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${dirname:...}
			new pFunction_String("dirname:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pFilenameUtil.dirname(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pFilenameUtil.dirname(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${wdirname:...}
			new pFunction_String("wdirname:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pFilenameUtil.wdirname(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pFilenameUtil.wdirname(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${cw:...}
			new pFunction_String("cw:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pHumanText.pTextSplitter.countWords(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					i_result.append(pHumanText.pTextSplitter.countWords(p_value, p_offset, p_endIndex));
				}
			},
			// Usage:${incr:...}
			new pFunction_String("incr:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					try {
						// Text that is not a number is kept as it is. The int arithmetic wraps, so
						// incrementing 2147483647 gives -2147483648.
						int i_n=pIntegerUtil.parseIntTrim(p_value, p_offset, p_endIndex, 10);
						return pString.toString(i_n+1);
					} catch(NumberFormatException e) {
						return pCharSequenceUtil.substring(p_value, p_offset, p_endIndex);
					}
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					try {
						int i_n=pIntegerUtil.parseIntTrim(p_value, p_offset, p_endIndex, 10);
						i_result.append(pString.toString(i_n+1));
					} catch(NumberFormatException e) {
						// Not a number, keep the text as is
						i_result.append(p_value,p_offset,p_endIndex);
					}
				}
			},
			// Usage:${decr:...}
			new pFunction_String("decr:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					try {
						int i_n=pIntegerUtil.parseIntTrim(p_value, p_offset, p_endIndex, 10);
						return pString.toString(i_n-1);
					} catch(NumberFormatException e) {
						return pCharSequenceUtil.substring(p_value, p_offset, p_endIndex);
					}
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					try {
						int i_n=pIntegerUtil.parseIntTrim(p_value, p_offset, p_endIndex, 10);
						i_result.append(pString.toString(i_n-1));
					} catch(NumberFormatException e) {
						// Not a number, keep the text as is
						i_result.append(p_value,p_offset,p_endIndex);
					}
				}
			},
			// Usage:${json:...}
			new pFunction_String("json:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pJSON.encodeJSON(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pJSON.appendJSON(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${htmlencode:...}
			new pFunction_String("htmlencode:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pHTMLUtil.toHTML(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pHTMLUtil.appendHTML(i_result,p_value,p_offset,p_endIndex);
				}
			},
			// Usage:${htmldecode:...}
			new pFunction_String("htmldecode:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					CharSequence i_unescaped=pHTMLUtil.unescapeHtml3(p_value, p_offset, p_endIndex, p_resolver.getSubString());
					// Getting p_value itself back is taken to mean nothing was decoded. The range
					// is then cut out so text outside it is not returned.
					if(i_unescaped!=p_value) return i_unescaped;
					return pCharSequenceUtil.substring(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					// This reuses the resolver's shared pSubString.
					pHTMLUtil.unescapeHtml3(i_result,p_value,p_offset,p_endIndex,p_resolver.getSubString());
				}
			},
			// Usage:${capitalize:...}
			new pFunction_String("capitalize:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					return pHumanText.pCapitalizer.capitalize(p_value, p_offset, p_endIndex);
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					pHumanText.pCapitalizer.capitalize(i_result,p_value, p_offset, p_endIndex);
				}
			},
			// ${system:...} expands the system properties
			new pFunction_String("system:") {
				public Object transform(pAbstractStringResolver p_resolver,CharSequence p_value,int p_offset,int p_endIndex) {
					// This reads only System.getProperty, without the config.folder keys of
					// VARIABLES_SYSTEM_PROPERTIES.
					return System.getProperty(pCharSequenceUtil.substring(p_value, p_offset, p_endIndex));
				}
				public void transform(pAbstractStringResolver p_resolver,pAppendable i_result,CharSequence p_value,int p_offset,int p_endIndex) {
					i_result.append(System.getProperty(pCharSequenceUtil.substring(p_value, p_offset, p_endIndex)));
				}
			},

			// Usage: ${replaceAll:original/regex/new} or ${replaceAll:original;regex;new}
			new pFunction() {
				// Two forms exist: ${replaceAll:NAME/regex/new} and ${replaceAll:NAME;regex;new}.
				// The slash form is tried first, and the first '/' in the range ends the name.
				// With NAME="foo", ${replaceAll:NAME/o/0} gives "f00".
				private static final String m_prefix="replaceAll:";
				// This is "replaceAll:".length().
				private static final int m_prefix_length=11;

				@Override
				public Object resolve(pAbstractStringResolver p_resolver, CharSequence p_str, int p_offset, int p_endIndex) {
					if(pString.startsWith(p_str, p_offset, p_endIndex, m_prefix)) {
						int i_pos1=pString.indexOf(p_str, '/', p_offset, p_endIndex);
						if(i_pos1>m_prefix_length+1) {
							int i_pos2=pString.indexOf(p_str, '/', i_pos1+1, p_endIndex);
							// The regex part must not be empty. Regex and replacement go to
							// String.replaceAll, so regex syntax applies, and '$' or '\' in the
							// replacement are special.
							if(i_pos2>i_pos1+1) {
								Object i_value=p_resolver.resolveImpl(p_str, p_offset+m_prefix_length, i_pos1);
								if(i_value==null) {
									// An unresolved name uses its literal text here. A resolved
									// value that is not a String gives "".
									return pCharSequenceUtil.substring(p_str, p_offset+m_prefix_length, i_pos1).replaceAll(pCharSequenceUtil.substring(p_str, i_pos1+1, i_pos2),pCharSequenceUtil.substring(p_str, i_pos2+1, p_endIndex));
								} else if(i_value instanceof String) {
									return ((String)i_value).replaceAll(pCharSequenceUtil.substring(p_str, i_pos1+1, i_pos2),pCharSequenceUtil.substring(p_str, i_pos2+1, p_endIndex));
								} else return "";
							}
						}
						i_pos1=pString.indexOf(p_str, ';', p_offset, p_endIndex);
						if(i_pos1>m_prefix_length+1) {
							int i_pos2=pString.indexOf(p_str, ';', i_pos1+1, p_endIndex);
							if(i_pos2>i_pos1+1) {
								Object i_value=p_resolver.resolveImpl(p_str, p_offset+m_prefix_length, i_pos1);
								if(i_value==null) {
									return pCharSequenceUtil.substring(p_str, p_offset+m_prefix_length, i_pos1).replaceAll(pCharSequenceUtil.substring(p_str, i_pos1+1, i_pos2),pCharSequenceUtil.substring(p_str, i_pos2+1, p_endIndex));
								} else if(i_value instanceof String) {
									return ((String)i_value).replaceAll(pCharSequenceUtil.substring(p_str, i_pos1+1, i_pos2),pCharSequenceUtil.substring(p_str, i_pos2+1, p_endIndex));
								} else return "";
							}
						}
						// Returning null when neither separator fits lets later functions and the
						// ':' modifiers try the text.
						return null;
					} else return null;
				}

				@Override
				public boolean resolve(pAbstractStringResolver p_resolver, pAppendable i_result, CharSequence p_str, int p_offset, int p_endIndex) {
					if(pString.startsWith(p_str, p_offset, p_endIndex, m_prefix)) {
						int i_pos1=pString.indexOf(p_str, '/', p_offset, p_endIndex);
						if(i_pos1>m_prefix_length+1) {
							int i_pos2=pString.indexOf(p_str, '/', i_pos1+1, p_endIndex);
							if(i_pos2>i_pos1+1) {
								Object i_value=p_resolver.resolveImpl(p_str, p_offset+m_prefix_length, i_pos1);
								// In the appending form, an unresolved name appends nothing, while
								// any other value is used through its text.
								if(i_value!=null) {
									i_result.append(pString.valueOf(i_value, "").replaceAll(pCharSequenceUtil.substring(p_str, i_pos1+1, i_pos2),pCharSequenceUtil.substring(p_str, i_pos2+1, p_endIndex)));
									return true;
								} else return true;
							}
						}
						i_pos1=pString.indexOf(p_str, ';', p_offset, p_endIndex);
						if(i_pos1>m_prefix_length+1) {
							int i_pos2=pString.indexOf(p_str, ';', i_pos1+1, p_endIndex);
							if(i_pos2>i_pos1+1) {
								Object i_value=p_resolver.resolveImpl(p_str, p_offset+m_prefix_length, i_pos1);
								if(i_value!=null) {
									i_result.append(pString.valueOf(i_value, "").replaceAll(pCharSequenceUtil.substring(p_str, i_pos1+1, i_pos2),pCharSequenceUtil.substring(p_str, i_pos2+1, p_endIndex)));
									return true;
								} else return true;
							}
						}
						return false;
					} else return false;
				}
			},
			// Usage: ${name('a','b')} with name one of the functions in m_fs
			new pFunction() {

				// This handles ${name('a','b')}. The text before '(' is looked up in m_fs, and the
				// range must end with ')'.
				@Override
				public Object resolve(pAbstractStringResolver p_resolver, CharSequence p_str, int p_offset, int p_endIndex) {
					int i_pos=pString.indexOf(p_str, '(', p_offset, p_endIndex);
					if(i_pos>p_offset && p_str.charAt(p_endIndex-1)==')') {
						pAbstractSuperFunction2 i_f=m_fs.get(p_str,p_offset,i_pos);
						if(i_f!=null) {
							// This equals i_pos+1, the first character inside the parentheses.
							// i_end leaves out the ')'.
							int i_start=p_offset+(i_pos-p_offset+1);
							int i_end=p_endIndex-1;
							try {
								// Exactly two comma-separated arguments are accepted, as counted
								// by pParameterTokenizer.
								if(pContentTypeString.pParameterTokenizer.countSubstrings(p_str, i_start, i_end, ',')!=2) return null;
								// The scan starts at i_start. After each nextSubstring, slots 1
								// and 2 hold the argument's start and end.
								int[] i_data={i_start,0,0};
								pContentTypeString.pParameterTokenizer.nextSubstring(p_str, i_start, i_end, ',', i_data);
								int fs=i_data[1];
								int fe=i_data[2];
								// An argument needs at least two characters and a quote at either
								// end. Its first and last characters are dropped as quotes, so
								// ${contains('abc','b')} gives true.
								if((fe-fs)<2 || (p_str.charAt(fs)!='"' && p_str.charAt(fs)!='\'' && p_str.charAt(fe-1)!='"' && p_str.charAt(fe-1)!='\'')) {
									return null;
								}
								pContentTypeString.pParameterTokenizer.nextSubstring(p_str, i_start, i_end, ',', i_data);
								int ss=i_data[1];
								int se=i_data[2];
								if((se-ss)<2 || (p_str.charAt(ss)!='"' && p_str.charAt(ss)!='\'' && p_str.charAt(se-1)!='"' && p_str.charAt(se-1)!='\'')) {
									return null;
								}
								return i_f.execute(p_str, fs+1, fe-1, p_str, ss+1, se-1);
							} catch(ParseException ex) {
								ex.printStackTrace();
							}
						} else return null;
					} else return null;
					return null;
				}

				@Override
				public boolean resolve(pAbstractStringResolver p_resolver, pAppendable i_result, CharSequence p_str, int p_offset, int p_endIndex) {
					int i_pos=pString.indexOf(p_str, '(', p_offset, p_endIndex);
					if(i_pos>p_offset && p_str.charAt(p_endIndex-1)==')') {
						pAbstractSuperFunction2 i_f=m_fs.get(p_str,p_offset,i_pos);
						if(i_f!=null) {
							int i_start=p_offset+(i_pos-p_offset+1);
							int i_end=p_endIndex-1;
							try {
								if(pContentTypeString.pParameterTokenizer.countSubstrings(p_str, i_start, i_end, ',')!=2) return false;
								int[] i_data={i_start,0,0};
								pContentTypeString.pParameterTokenizer.nextSubstring(p_str, i_start, i_end, ',', i_data);
								int fs=i_data[1];
								int fe=i_data[2];
								if((fe-fs)<2 || (p_str.charAt(fs)!='"' && p_str.charAt(fs)!='\'' && p_str.charAt(fe-1)!='"' && p_str.charAt(fe-1)!='\'')) {
									return false;
								}
								pContentTypeString.pParameterTokenizer.nextSubstring(p_str, i_start, i_end, ',', i_data);
								int ss=i_data[1];
								int se=i_data[2];
								if((se-ss)<2 || (p_str.charAt(ss)!='"' && p_str.charAt(ss)!='\'' && p_str.charAt(se-1)!='"' && p_str.charAt(se-1)!='\'')) {
									return false;
								}
								i_f.append(i_result,p_str, fs+1, fe-1, p_str, ss+1, se-1);
								return true;
							} catch(ParseException ex) {
								ex.printStackTrace();
							}
						} else return false;
					} else return false;
					return false;
				}

			}
	};

	/**
	 * Return whether the characters in the string indicate that expansion means
	 * more than simply returning the same string.
	 *
	 * @param p_str
	 * @param p_offset Offset inside <pre>p_str</pre>
	 * @param i_len Index+1 inside <pre>p_str</pre>
	 * @return True in case this string must be expanded, false in case it can be returned as is.
	 */
	public static boolean mustExpand(CharSequence p_str,int p_offset,int i_len) {
		// An empty or reversed range needs no expansion; any '$' or '\' means it does.
		if((i_len-p_offset)<1) return false;
		for(int x=p_offset;x<i_len;x++) {
			char c=p_str.charAt(x);
			if(c=='$' || c=='\\') return true;
		}
		return false;
	}

	/**
	 * Each recursion level gets its own reusable builder. A nested name is expanded at level+1
	 * while the outer level is still filling its buffer, and sharing one buffer would overwrite
	 * that partial result. The array starts at 10 slots and grows to exactly p_level+1 when a
	 * deeper level appears. These buffers are instance state, so one resolver serves one expansion
	 * at a time.
	 */
	private pBaseStringBuilder getBuilder(int p_level) {
		if(this.m_builders==null) this.m_builders=new pBaseStringBuilder[10];
		pBaseStringBuilder i_result=p_level<this.m_builders.length ? this.m_builders[p_level] : null;
		if(i_result==null) {
			if(p_level>=this.m_builders.length) this.m_builders=Arrays.copyOf(this.m_builders, p_level+1);
			return this.m_builders[p_level]=new pBaseStringBuilder();
		} else {
			i_result.setLength(0);
			return i_result;
		}
	}

	/**
	 * Expand the text and return the result.
	 *
	 * @param p_str
	 * @return Result
	 */
	public Object expand(CharSequence p_str) {
		return expand(p_str, 0, p_str.length(), 0);
	}

	/**
	 * Expand the text in between the begin and end index and return the result.
	 *
	 * @param p_str
	 * @param p_beginIndex
	 * @param p_endIndex
	 * @return Result
	 */
	public Object expand(CharSequence p_str, int p_beginIndex, int p_endIndex) {
		return expand(p_str, p_beginIndex, p_endIndex, 0);
	}
	/**
	 * Expand the text in between the begin and end index and return the result.
	 *
	 * @param p_str
	 * @param p_beginIndex
	 * @param p_endIndex
	 * @param p_level Level, to use another StringBuilder for a deeper level
	 * @return Result
	 */
	private Object expand(CharSequence p_str, int p_beginIndex, int p_endIndex, int p_level) {
		// An empty range gives "". A range without '$' or '\' is returned as a subsequence without
		// going through the builder.
		if((p_endIndex-p_beginIndex)<1) return "";
		int i_pos=-1;
		for(int x=p_beginIndex;x<p_endIndex;x++) {
			char c=p_str.charAt(x);
			if(c=='$' || c=='\\') {
				i_pos=x;
				break;
			}
		}
		if(i_pos<0) return p_str.subSequence(p_beginIndex, p_endIndex);
		pBaseStringBuilder i_result=getBuilder(p_level);
		i_result.setLength(0);
		i_result.append(p_str,p_beginIndex,i_pos);
		boolean i_escape=false;
		for(int i=i_pos;i<p_endIndex;i++) {
			char c;
			switch(c=p_str.charAt(i)) {
			// With escaping on, a backslash makes the next character literal: "\${A}" gives "${A}"
			// and "\\" gives one backslash. A single backslash at the very end is dropped because
			// no character follows it. With escaping off, every backslash is copied.
			case '\\':
				if(this.doEscape()) {
					if(!i_escape) {
						i_escape=true;
						continue;
					} else {
						i_result.append(c);
						i_escape=false;
						continue;
					}
				}
				i_result.append(c);
				i_escape=false;
				continue;
			case '$':
				if(i_escape) {
					i_result.append(c);
					i_escape=false;
					continue;
				}
				// A '$' that is the last character, or is not followed by '{', is plain text: "$5"
				// and "cost $" stay as they are.
				if(i==p_endIndex-1) {
					i_result.append(c);
					continue;
				}
				if(p_str.charAt(i+1)!='{') {
					i_result.append(c);
					continue;
				}
				int j=i;
				boolean i_expanded=false;
				// a counts open braces, so ${A:-${B}} closes at the outer '}' and not at the first
				// one. If the braces never balance, the text from '$' to the end is copied
				// unchanged.
				int a=1;
				i+=2;
				OUTER:
				for(;i<p_endIndex;i++) {
					c=p_str.charAt(i);
					if(c=='{') {
						a++;
						continue;
					} else if(c=='}') {
						if(--a==0) {
							Object i_value=null;
							// A name that itself holds '$' or '\' is expanded first, one level
							// deeper, and the resulting text is resolved. Otherwise the range is
							// resolved in place without building a name.
							if(mustExpand(p_str, j+2,i)) {
								Object i_oname=expand(p_str, j+2,i,p_level+1);
								String i_sname=pString.valueOf(i_oname,null);
								i_value=i_sname==null ? "null" : resolve(i_sname, 0,i_sname.length());
							} else i_value=resolve(p_str.toString(), j+2,i);
							// When the whole input is exactly one ${...}, the resolved value is
							// returned as it is, so callers can get a List, Integer or Boolean
							// instead of text. Any text around the reference makes the result a
							// String.
							if(j==p_beginIndex && i+1>=p_endIndex) return i_value;
							if(i_value instanceof CharSequence) {
								i_result.append((CharSequence)i_value);
							} else if(i_value instanceof pSubString) {
								i_result.append(((pSubString)i_value).getString(),((pSubString)i_value).startIndex(),((pSubString)i_value).endIndex());
							} else if(i_value!=null) {
								i_result.append(i_value.toString());
							}
							i_expanded=true;
							break OUTER;
						}
						continue;
					}
				}
				if(!i_expanded) i_result.append(p_str,j,p_endIndex);
				break;
			default:
				if(i_escape) {
					i_result.append(c);
					i_escape=false;
					continue;
				}
				i_result.append(c);
				break;
			}
		}
		return i_result.toString();
	}


	/**
	 * Expand the text and append the result to the StringBuilder
	 *
	 * @param p_result Result
	 * @param p_str
	 */
	public void append(StringBuilder p_result,CharSequence p_str) {
		append(p_result, p_str, 0, p_str.length(), 0);
	}

	/**
	 * Expand the text in between the begin and end index and append the result.
	 *
	 * @param p_result Result
	 * @param p_str
	 * @param p_beginIndex
	 * @param p_endIndex
	 */
	public void append(StringBuilder p_result,CharSequence p_str,int p_beginIndex,int p_endIndex) {
		append(p_result, p_str, p_beginIndex, p_endIndex, 0);
	}
	/**
	 * Expand the text in between the begin and end index and append the result.
	 *
	 * @param p_result Result
	 * @param p_str
	 * @param p_beginIndex
	 * @param p_endIndex
	 * @param p_level
	 */
	private void append(StringBuilder p_result,CharSequence p_str,int p_beginIndex,int p_endIndex,int p_level) {
		if((p_endIndex-p_beginIndex)<1) return;
		int i_pos=-1;
		for(int x=p_beginIndex;x<p_endIndex;x++) {
			char c=p_str.charAt(x);
			if(c=='$' || c=='\\') {
				i_pos=x;
				break;
			}
		}
		if(i_pos<0) {
			p_result.append(p_str,p_beginIndex,p_endIndex);
			return;
		}
		p_result.append(p_str,p_beginIndex,i_pos);
		boolean i_escape=false;
		for(int i=i_pos;i<p_endIndex;i++) {
			char c;
			switch(c=p_str.charAt(i)) {
			case '\\':
				if(this.doEscape()) {
					if(!i_escape) {
						i_escape=true;
						continue;
					} else {
						p_result.append(c);
						i_escape=false;
						continue;
					}
				}
				p_result.append(c);
				i_escape=false;
				continue;
			case '$':
				if(i_escape) {
					p_result.append(c);
					i_escape=false;
					continue;
				}
				if(i==p_endIndex-1) {
					p_result.append(c);
					continue;
				}
				if(p_str.charAt(i+1)!='{') {
					p_result.append(c);
					continue;
				}
				int j=i;
				boolean i_expanded=false;
				int a=1;
				i+=2;
				OUTER:
				for(;i<p_endIndex;i++) {
					c=p_str.charAt(i);
					if(c=='{') {
						a++;
						continue;
					} else if(c=='}') {
						if(--a==0) {
							// This variant always expands the name one level deeper, even when it
							// holds no '$' or '\'. Such a name simply comes back as a subsequence.
							Object i_evalue=expand(p_str, j+2,i,p_level+1);
							String i_name=i_evalue==null ? null : i_evalue.toString();
							Object i_value=i_evalue==null ? "null" : resolve(i_name, 0,i_name.length());
							// A whole-input reference appends the value's text and stops there.
							if(j==p_beginIndex && i+1>=p_endIndex) {
								p_result.append(i_value.toString());
								return;
							}
							if(i_value instanceof CharSequence) p_result.append((CharSequence)i_value);
							else if(i_value!=null) p_result.append(i_value.toString());
							i_expanded=true;
							break OUTER;
						}
						continue;
					}
				}
				if(!i_expanded) p_result.append(p_str,j,p_endIndex);
				break;
			default:
				if(i_escape) {
					p_result.append(c);
					i_escape=false;
					continue;
				}
				p_result.append(c);
				break;
			}
		}
	}

	/**
	 * Expand the text and append the result to the pAppendable
	 *
	 * @param p_result Result
	 * @param p_str
	 */
	public void append(pAppendable p_result,String p_str) {
		append(p_result, p_str, 0, p_str.length(), 0);
	}

	/**
	 * Expand the text in between the begin and end index and append the result.
	 *
	 * @param p_result Result
	 * @param p_str
	 * @param p_beginIndex
	 * @param p_endIndex
	 */
	public void append(pAppendable p_result,String p_str,int p_beginIndex,int p_endIndex) {
		append(p_result, p_str, p_beginIndex, p_endIndex, 0);
	}

	/**
	 * Expand the text in between the begin and end index and append the result.
	 *
	 * @param p_result Result
	 * @param p_str
	 * @param p_beginIndex
	 * @param p_endIndex
	 * @param p_level
	 */
	private void append(pAppendable p_result, String p_str, int p_beginIndex, int p_endIndex, int p_level) {
		if((p_endIndex-p_beginIndex)<1) return;
		// Both special characters are searched and the earlier one wins. Everything before it is
		// copied in one call.
		int i_pos=pString.indexOf(p_str, '$', p_beginIndex, p_endIndex);
		int i_bpos=pString.indexOf(p_str, '\\', p_beginIndex, p_endIndex);
		// Start at the first special character, whichever comes first
		if(i_bpos>=0 && (i_pos<0 || i_bpos<i_pos)) {
			i_pos=i_bpos;
		}
		if(i_pos<0) {
			p_result.append(p_str,p_beginIndex,p_endIndex);
			return;
		}
		p_result.append(p_str,p_beginIndex,i_pos);
		boolean i_escape=false;
		for(int i=i_pos;i<p_endIndex;i++) {
			char c;
			switch(c=p_str.charAt(i)) {
			case '\\':
				if(this.doEscape()) {
					if(!i_escape) {
						i_escape=true;
						continue;
					} else {
						p_result.append(c);
						i_escape=false;
						continue;
					}
				}
				p_result.append(c);
				i_escape=false;
				continue;
			case '$':
				if(i_escape) {
					p_result.append(c);
					i_escape=false;
					continue;
				}
				if(i==p_endIndex-1) {
					p_result.append(c);
					continue;
				}
				if(p_str.charAt(i+1)!='{') {
					p_result.append(c);
					continue;
				}
				int j=i;
				boolean i_expanded=false;
				int a=1;
				i+=2;
				OUTER:
				for(;i<p_endIndex;i++) {
					c=p_str.charAt(i);
					if(c=='{') {
						a++;
						continue;
					} else if(c=='}') {
						if(--a==0) {
							// This variant writes resolved values straight into p_result. No
							// single value is ever returned for a whole-input reference.
							if(mustExpand(p_str, j+2,i)) {
								Object i_oname=expand(p_str, j+2, i, p_level+1);
								CharSequence i_sname=pCharSequenceUtil.valueOf(i_oname);
								resolve(p_result,i_sname,0,i_sname.length());
							} else {
								resolve(p_result,p_str,j+2,i);
							}
							i_expanded=true;
							break OUTER;
						}
						continue;
					}
				}
				if(!i_expanded) p_result.append(p_str,j,p_endIndex);
				break;
			default:
				if(i_escape) {
					p_result.append(c);
					i_escape=false;
					continue;
				}
				p_result.append(c);
				break;
			}
		}
	}

	/**
	 * Try to resolve the string.
	 *
	 * @param p_str The full string is passed as well so that the abstract implementation does
	 * not have to create and allocate memory for substrings.
	 * @param p_offset Offset
	 * @param p_endIndex One character after the end.
	 *
	 * @return The resolved value, or an empty string in case it cannot be resolved.
	 */
	private Object resolve(String p_str,int p_offset,int p_endIndex) {
		// Functions are tried in m_functions order and the first non-null result wins. A range
		// that pString.isValid rejects resolves to "". Every path of this method returns a
		// non-null value.
		if(pString.isValid(p_str, p_offset, p_endIndex)) {
			for(pFunction i_function : m_functions) {
				Object i_value=i_function.resolve(this,p_str,p_offset,p_endIndex);
				if(i_value!=null) return i_value;
			}
		} else return "";
		// After the functions, only the first ':' is examined.
		int i_pos=pString.indexOf(p_str,':',p_offset,p_endIndex);
		if(i_pos<0) {
			Object i_value=resolveImpl(p_str,p_offset,p_endIndex);
			return i_value==null ? "" : i_value;
		}
		// A trailing colon is ignored, so "A:" resolves like "A". This check also guarantees that
		// a character follows the colon for the branches below.
		if(i_pos==p_endIndex-1) return resolve(p_str,p_offset,i_pos);
		// ${list:a,b} yields an ArrayList. If the character after "list:" is not a letter or
		// digit, it becomes the separator: "list:|x|y" splits on '|'. This form exists only here,
		// not in the appending resolve.
		if(pString.startsWith(p_str,p_offset, p_endIndex, "list:")) {
			ArrayList<Object> i_result=new ArrayList<Object>();
			String i_list=null;
			String i_sep=",";
			if(Character.isLetterOrDigit(p_str.charAt(i_pos+1))) {
				i_list=p_str.substring(i_pos+1, p_endIndex);
			} else {
				// $list:|...
				i_sep=p_str.substring(i_pos+1, i_pos+2);
				i_list=p_str.substring(i_pos+2, p_endIndex);
			}
			// StringTokenizer treats consecutive separators as one, so empty items never appear.
			StringTokenizer i_st=new StringTokenizer(i_list, i_sep);
			// Items are expanded with their own builders so the caller's partial output is kept.
			pBaseStringBuilder[] i_builders=this.m_builders;
			this.m_builders=null;
			while(i_st.hasMoreTokens()) {
				String i_token=i_st.nextToken().trim();
				// Each item is expanded as a full string, so items may hold ${...} themselves.
				// Items whose expanded text fails pString.isValid are skipped.
				Object i_value=expand(i_token);
				if(i_value instanceof String && !pString.isValid((String)i_value)) continue;
				if(i_value!=null) i_result.add(i_value);
			}
			this.m_builders=i_builders;
			return i_result;
		}
		switch(p_str.charAt(i_pos+1)) {
		// ':+' gives the text after the two characters only when the name has a value: a non-null
		// object, or a CharSequence that passes pString.isValid. With AGE=12, ${AGE:+yes} is
		// "yes". With AGE unset, it is "".
		case '+':
			// For instance ${AGE:+yes}
			Object i_value=resolveImpl(p_str,p_offset,i_pos);
			if(i_value instanceof CharSequence) return pString.isValid((CharSequence)i_value) ? p_str.substring(i_pos+2, p_endIndex):"";
			if(i_value!=null) return p_str.substring(i_pos+2, p_endIndex);
			return "";
		// ':-' is the reverse. ${AGE:-0} is "0" when AGE is unset or its text fails
		// pString.isValid, and "" otherwise; the value itself is not returned here.
		case '-':
			// In case there is no value, return the text after the ':-'
			Object i_value2=resolveImpl(p_str,p_offset,i_pos);
			if(i_value2 instanceof CharSequence) return !pString.isValid((CharSequence)i_value2) ? p_str.substring(i_pos+2, p_endIndex):"";
			if(i_value2==null) return p_str.substring(i_pos+2, p_endIndex);
			return "";
		// ':0' and ':f' select the text after the flag when the value converts to false. An
		// unresolved name counts as false because false is the default passed. ${DEBUG:fquiet} is
		// "quiet" unless DEBUG is true.
		case '0':
		case 'f':
			// In case there is a false value, return the text after the flag
			Object i_value3=resolveImpl(p_str,p_offset,i_pos);
			if(!pBooleanUtil.convert(i_value3,false)) return p_str.substring(i_pos+2, p_endIndex);
			return "";
		// ':1' and ':t' select the text after the flag only when the value converts to true.
		case '1':
		case 't':
			// In case there is a true value, return the text after the flag
			Object i_value4=resolveImpl(p_str,p_offset,i_pos);
			if(pBooleanUtil.convert(i_value4,false)) return p_str.substring(i_pos+2, p_endIndex);
			return "";
		// Any other character after ':' means the colon belongs to the name, so the whole range,
		// colon included, goes to resolveImpl.
		default:
			Object i_value6=resolveImpl(p_str,p_offset,p_endIndex);
			return i_value6==null ? "" : i_value6;
		}
	}

	/**
	 * Try to resolve the string and append the result.
	 *
	 * @param i_result Append the resolved value to this result
	 * @param p_str Full string text
	 * @param p_offset Offset
	 * @param p_endIndex One character after the end.
	 */
	private void resolve(pAppendable i_result,CharSequence p_str,int p_offset,int p_endIndex) {
		if(!pString.isValid(p_str, p_offset, p_endIndex)) return;
		for(pFunction i_function : m_functions) {
			if(i_function.resolve(this,i_result,p_str,p_offset,p_endIndex)) return;
		}
		int i_pos=pString.indexOf(p_str,':',p_offset,p_endIndex);
		if(i_pos<0) {
			// appendImpl is tried first so an implementation can write straight into the result.
			// Only when it returns false is the value fetched with resolveImpl and appended.
			if(appendImpl(i_result,p_str,p_offset,p_endIndex)) return;
			Object i_value=resolveImpl(p_str,p_offset,p_endIndex);
			if(i_value!=null) pAppendableUtil.append(i_result,i_value);
			return;
		}
		if(i_pos==p_endIndex-1) {
			resolve(i_result,p_str,p_offset,i_pos);
			return;
		}
		switch(p_str.charAt(i_pos+1)) {
		case '+':
			// For instance ${AGE:+yes}
			Object i_value=resolveImpl(p_str,p_offset,i_pos);
			if(i_value instanceof CharSequence) {
				if(pString.isValid((CharSequence)i_value)) i_result.append(p_str,i_pos+2,p_endIndex);
				return;
			}
			if(i_value!=null) i_result.append(p_str,i_pos+2,p_endIndex);
			return;
		case '-':
			// In case there is no value, append the text after the ':-'
			Object i_value2=resolveImpl(p_str,p_offset,i_pos);
			if(i_value2 instanceof CharSequence) {
				if(!pString.isValid((CharSequence)i_value2)) i_result.append(p_str,i_pos+2,p_endIndex);
				return;
			}
			if(i_value2==null) i_result.append(p_str,i_pos+2,p_endIndex);
			return;
		case '0':
		case 'f':
			// In case there is a false value, append the text after the flag
			if(!pBooleanUtil.convert(resolveImpl(p_str,p_offset,i_pos),false)) i_result.append(p_str,i_pos+2,p_endIndex);
			return;
		case '1':
		case 't':
			// In case there is a true value, append the text after the flag
			if(pBooleanUtil.convert(resolveImpl(p_str,p_offset,i_pos),false)) i_result.append(p_str,i_pos+2,p_endIndex);
			return;
		default:
			Object i_value6=resolveImpl(p_str,p_offset,p_endIndex);
			if(i_value6!=null) pAppendableUtil.append(i_result,i_value6);
			return;
		}
	}

	/**
	 * The implementation must provide this.
	 *
	 * @param p_str
	 * @param p_offset
	 * @param p_endIndex
	 * @return Value or null
	 */
	protected abstract Object resolveImpl(CharSequence p_str,int p_offset,int p_endIndex);

	/**
	 * A faster way to append the resolved string
	 *
	 * @param i_result Be sure to use append(pAppendable,CharSequence,int,int) to append the resolved
	 *                 value to this result.
	 * @param p_str Limit maximum performance impact by passing the indexes along instead of strings
	 * @param p_offset
	 * @param p_endIndex
	 * @return True when appended, false in case functionality to resolve to a pAppendable is not implemented/supported
	 */
	protected abstract boolean appendImpl(pAppendable i_result, CharSequence p_str, int p_offset, int p_endIndex);

	/**
	 * Resolve properties by using the dot (.) to extract the values of nested classes.
	 *
	 */
	protected Object resolveImplValues(CharSequence p_str,int p_offset,int p_endIndex) {
		// For a dotted name, the part before the first '.' is resolved with resolveImpl. If it is
		// a pHasValues, the rest is looked up in it. Otherwise null is returned.
		int i_pos=pString.indexOf(p_str, '.', p_offset, p_endIndex);
		if(i_pos>0) {
			Object i_root=resolveImpl(p_str, p_offset, i_pos);
			if(i_root instanceof pHasValues) {
				return resolveImplValues(p_str, i_pos+1, p_endIndex, (pHasValues)i_root);
			}
		}
		return null;
	}

	private pSubString m_data_substring;

	/**
	 * This is created once and reused for path lookups and for htmldecode.
	 */
	private pSubString getSubString() {
		if(this.m_data_substring==null) {
			this.m_data_substring=new pSubString("",0,0);

		}
		return this.m_data_substring;
	}

	/**
	 * Support for resolving properties of a root value/object
	 *
	 * @param p_str
	 * @param p_offset
	 * @param p_endIndex
	 * @param p_source
	 * @return Object
	 */
	protected Object resolveImplValues(CharSequence p_str,int p_offset,int p_endIndex,pHasValues p_source) {
		// The full remaining path is tried as one key first, so "b.c" may be a key of its own.
		// Only then is it split at the first dot and descended. For "a.b.c" inside a, the lookups
		// are "b.c", then "b", then "c" in b's values.
		this.getSubString();
		// The same pSubString is re-initialised on every lookup, so getValue sees a view that
		// changes with the next call.
		this.m_data_substring.init(p_str, p_offset, p_endIndex);
		Object i_result=p_source.getValue(this.m_data_substring);
		if(i_result!=null) return i_result;
		int i_pos=pString.indexOf(p_str, '.', p_offset, p_endIndex);
		if(i_pos>0) {
			this.m_data_substring.init(p_str, p_offset, i_pos);
			Object i_root=p_source.getValue(this.m_data_substring);
			if(i_root instanceof pHasValues) {
				return resolveImplValues(p_str, i_pos+1, p_endIndex, (pHasValues)i_root);
			}
		}
		return null;
	}

	/** Use this for expanding strings (${..}) */
	private pBaseStringBuilder[] m_builders;

}
