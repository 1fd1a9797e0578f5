package tv.selridor.ptools.string;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pSingleThreadBufferedWriter;
import tv.selridor.ptools.io.pSingleThreadOutputStreamWriter;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pSingleThreadWriterUtil;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pLanguageConverters;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.pTextIndexer;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pHumanText {

    public static class pSearchIndex implements pDataUtil.pMutable {

        public static class pSearchText {

            @SuppressWarnings("synthetic-access")
            public pSearchText(String p_text, int p_start, int p_end) {
                this.m_text = p_text;
                this.m_start = p_start;
                this.m_end = p_end;
                this.ws = pTextSplitter.countSpacedWords(p_text, p_start, p_end);
                this.w = pTextSplitter.countWords(p_text, p_start, p_end);
                final int checkRange = pCharSequenceUtil.checkRange(p_text, p_start, p_end);
                if (checkRange > 0) {
                    final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_start, p_end);
                    while (pStringTrimTokenizer.nextSubstring(p_text, p_start, p_end, '\u0000', i_a)) {
                        final int i_la = pCharSequenceUtil.indexOfDigitEnd(p_text, i_a[1], i_a[2]);
                        if (i_la > 0 && i_la < i_a[2]) {
                            if (this.words == null) {
                                this.words = new ArrayList<>();
                            }
                            this.words.add(Integer.valueOf(i_a[1]));
                            this.words.add(Integer.valueOf(i_la));
                            i_a[0] = i_la;
                        } else {
                            if (this.words == null) {
                                this.words = new ArrayList<>();
                            }
                            this.words.add(Integer.valueOf(i_a[1]));
                            this.words.add(Integer.valueOf(i_a[2]));
                        }
                    }
                }
            }

            public int size() {
                return this.words != null ? this.words.size() / 2 : 0;
            }

            public boolean process(final int i, final pTextSplitter.pWordProcessor p_processor, final Object p_user_obj1, final Object p_user_obj2, final int p_user_index) {
                return p_processor.process(this.m_text,
                        (this.words.get(i * 2)).intValue(),
                        (this.words.get(i * 2 + 1)).intValue(),
                        i,
                        p_user_obj1,
                        p_user_obj2,
                        p_user_index);
            }

            final private int                ws;
            final private int                w;
            private ArrayList<Integer>       words;
            final private String             m_text;
            final private int                m_start;
            final private int                m_end;

        }

        private static class pSearchMultipleWords implements pTextSplitter.pWordProcessor {

            @Override
            public boolean process(final String p_str, final int p_start, final int p_end, final int p_index, final Object p_user_obj1, final Object p_user_obj2, final int m_max) {
                final pSearchIndex i_index = (pSearchIndex) p_user_obj1;
                final int[] i_docs = i_index.m_data.get(p_str, p_start, p_end);
                if (i_docs != null && i_docs[0] > 2) {
                    switch (p_index) {
                        case 0: {
                            if (this.m_docs == null || this.m_docs.length < i_docs.length) {
                                this.m_docs = new int[i_docs.length];
                            }
                            System.arraycopy(i_docs, 0, this.m_docs, 0, i_docs.length);
                            return true;
                        }
                        default: {
                            for (int i = 2; i < this.m_docs[0]; i += 2) {
                                int i_pos = 0;
                                for (int j = 2; j < i_docs[0]; j += 2)
                                    if (i_docs[j] == this.m_docs[i] && i_docs[j + 1] == this.m_docs[i + 1] + 1) {
                                        i_pos = j;
                                        this.m_docs[i + 1] = i_docs[j + 1];
                                        break;
                                    }
                                if (i_pos == 0) {
                                    System.arraycopy(this.m_docs, i + 1, this.m_docs, i, this.m_docs[0] - i - 1);
                                    System.arraycopy(this.m_docs, i + 1, this.m_docs, i, this.m_docs[0] - i - 1);
                                    this.m_docs[0] = this.m_docs[0] - 2;
                                    if (this.m_docs[0] == 0) return false;
                                    i -= 2;
                                }
                            }
                            return true;
                        }
                    }
                }
                return false;
            }

            private int[] m_docs;

        }

        private void removeDocument(final int p_doc_id) {
            if (this.m_data != null) {
                List<CharSequence> i_remove = null;
                for (final CharSequence i_word : this.m_data.keySet()) {
                    final int[] i_docs = this.m_data.get(i_word);
                    for (int i = 2; i < i_docs[0]; i += 2)
                        if (i_docs[i] == p_doc_id) {
                            System.arraycopy(i_docs, i + 2, i_docs, i, i_docs[0] - i - 2);
                            i_docs[0] -= 2;
                            i -= 2;
                            if (i_docs[0] < 3) {
                                if (i_remove == null)
                                    i_remove = new ArrayList<>();
                                i_remove.add(i_word);
                            }
                        }
                }
                if (i_remove != null) for (final CharSequence i_word : i_remove)
                    this.m_data.remove(i_word);
            }
        }

        public void addDocument(final String p_text, final int p_doc_id) {
            if (!pString.isValid(p_text)) return;
            if (p_doc_id < 0) throw new IllegalArgumentException("Document ID cannot be negative");
            synchronized (this) {
                removeDocument(p_doc_id);
                if (p_text != null) {
                    pTextSplitter.processWords(p_text, 0, p_text.length(), m_registering_processor, this, null, p_doc_id);
                    pTextSplitter.processSpacedWords(p_text, 0, p_text.length(), m_registering_spaced_processor, this, null, p_doc_id);
                }
            }
        }

        public void addDocument(final String p_text, final int p_start, final int p_end, final int p_doc_id) {
            if (p_doc_id < 0) throw new IllegalArgumentException("Document ID cannot be negative");
            synchronized (this) {
                removeDocument(p_doc_id);
                if (pCharSequenceUtil.checkRange(p_text, p_start, p_end) > 0) {
                    pTextSplitter.processWords(p_text, p_start, p_end, m_registering_processor, this, null, p_doc_id);
                    pTextSplitter.processSpacedWords(p_text, p_start, p_end, m_registering_spaced_processor, this, null, p_doc_id);
                }
            }
        }

        private void addDocumentImpl(final String p_str, final int p_start, final int p_end, final int p_index, final int p_user_index) {
            if (p_end - p_start < 1) return;
            if (this.m_data == null) {
                this.m_data = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<>();
                final int[] i_docs = new int[8];
                i_docs[2] = p_user_index;
                i_docs[3] = p_index;
                i_docs[0] = 4;
                this.m_data.put(pCharSequenceUtil_NoRangeCheck.substring(p_str, p_start, p_end), i_docs);
            } else {
                int[] i_docs = this.m_data.get(p_str, p_start, p_end);
                if (i_docs == null) {
                    i_docs = new int[8];
                    i_docs[2] = p_user_index;
                    i_docs[3] = p_index;
                    i_docs[0] = 4;
                    this.m_data.put(pCharSequenceUtil_NoRangeCheck.substring(p_str, p_start, p_end), i_docs);
                } else if (i_docs[0] >= i_docs.length) {
                    if (i_docs[0] >= MAX_SIZE) throw new IllegalStateException("Index is full for this word");
                    final int[] i_new = new int[i_docs.length + 8];
                    System.arraycopy(i_docs, 0, i_new, 0, i_docs.length);
                    this.m_data.put(pCharSequenceUtil_NoRangeCheck.substring(p_str, p_start, p_end), i_docs = i_new);
                    storeDocument(i_docs, p_index, p_user_index);
                } else {
                    if (i_docs[0] >= MAX_SIZE) throw new IllegalStateException("Index is full for this word");
                    storeDocument(i_docs, p_index, p_user_index);
                }
            }
        }

        private void addDocumentImpl_NoAccent(final String p_str, final int p_start, final int p_end, final int p_index, final int p_user_index) {
            String i_cs = Normalizer.normalize(p_str.substring(p_start, p_end), Normalizer.Form.NFD);
            if (!pString.equals(p_str, p_start, p_end, i_cs)) {
                i_cs = i_cs.replaceAll("\\p{M}", "");
                addDocumentImpl(i_cs, 0, i_cs.length(), p_index, p_user_index);
            }
        }

        private void addDocumentImpl_NoAccent(final String p_str, final int p_index, final int p_user_index) {
            String i_cs = Normalizer.normalize(p_str, Normalizer.Form.NFD);
            if (!pString.equals(p_str, i_cs)) {
                i_cs = i_cs.replaceAll("\\p{M}", "");
                addDocumentImpl(i_cs, 0, i_cs.length(), p_index, p_user_index);
            }
        }

        private void addDocumentImpl_Number(final String p_str, final int p_start, final int p_end, final int p_index, final int p_user_index) {
            long n = pString.parseRomanLong(p_str, p_start, p_end, -1L);
            if (n >= 0) {
                final String i_cs = pString.toString(n);
                addDocumentImpl(i_cs, 0, i_cs.length(), p_index, p_user_index);
                return;
            }
            n = pLanguageConverters.getDefaultInstance().parse(p_str, p_start, p_end, -1);
            if (n >= 0) {
                final String i_cs = pString.toString(n);
                addDocumentImpl(i_cs, 0, i_cs.length(), p_index, p_user_index);
                return;
            }
        }

        private void addDocumentImpl_Number(final String p_str, final int p_index, final int p_user_index) {
            long n = pString.parseRomanLong(p_str, 0, p_str.length(), -1L);
            if (n >= 0) {
                final String i_cs = pString.toString(n);
                addDocumentImpl(i_cs, 0, i_cs.length(), p_index, p_user_index);
                return;
            }
            n = pLanguageConverters.getDefaultInstance().parse(p_str, 0, p_str.length(), -1);
            if (n >= 0) {
                final String i_cs = pString.toString(n);
                addDocumentImpl(i_cs, 0, i_cs.length(), p_index, p_user_index);
                return;
            }
        }

        private void storeDocument(final int[] i_docs, final int p_index, final int p_user_index) {
            for (int i = 2; i < i_docs[0]; i += 2) {
                if (i_docs[i + 1] >= p_index) {
                    if (i + 2 < i_docs.length) System.arraycopy(i_docs, i, i_docs, i + 2, i_docs.length - i - 2);
                    i_docs[i] = p_user_index;
                    i_docs[i + 1] = p_index;
                    i_docs[0] += 2;
                    return;
                }
            }
            int i_next = i_docs[0];
            i_docs[i_next] = p_user_index;
            i_docs[i_next + 1] = p_index;
            i_docs[0] = i_next += 2;
        }

        private void outputResults(final List<String> p_results, final int[] p_docs) {
            if (p_docs != null && p_docs[0] > 2) for (int i = 2; i < p_docs[0]; i += 2) {
                final String i_doc_id = pString.toString(p_docs[i]);
                if (!p_results.contains(i_doc_id)) p_results.add(i_doc_id);
            }
        }

        public List<String> search(final String p_text) {
            if (!pString.isValid(p_text)) return pString.STRINGS_EMPTY_LIST;
            if (this.m_data == null) return pString.STRINGS_EMPTY_LIST;
            return search(p_text, 0, p_text.length(), null, -1, false);
        }

        public List<String> search(final String p_text, final int p_start, final int p_end, final List<String> p_merge, final int p_max, final boolean p_exact) {
            if (!pString.isValid(p_text, p_start, p_end)) return p_merge != null ? p_merge : pString.STRINGS_EMPTY_LIST;
            if (this.m_data == null) return p_merge != null ? p_merge : pString.STRINGS_EMPTY_LIST;
            final List<String> i_result = p_merge != null ? p_merge : new ArrayList<>();
            final int ws = pTextSplitter.countSpacedWords(p_text, p_start, p_end);
            switch (ws) {
                case 0:
                    break;
                case 1:
                    synchronized (this) {
                        if (p_max <= 0 || i_result.size() <= p_max) pTextSplitter.processWords(p_text, p_start, p_end, m_searching_spacedword_processor, this, i_result, p_max);
                        if (p_max <= 0 || i_result.size() <= p_max) {
                            final long n = pTextMatching.parseLong(p_text, p_start, p_end, true, true);
                            if (n >= 0) {
                                final String i_cs = pString.toString(n);
                                pTextSplitter.processWords(i_cs, 0, i_cs.length(), m_searching_spacedword_processor, this, i_result, p_max);
                            }
                        }
                    }
                    break;
            }
            final int w = pTextSplitter.countWords(p_text, p_start, p_end);
            switch (w) {
                case 0:
                    break;
                case 1:
                    if (ws == 1) synchronized (this) {
                        if (!p_exact && (p_max <= 0 || i_result.size() <= p_max)) pTextSplitter.processWords(p_text, p_start, p_end, m_searching_substring_processor, this, i_result, p_max);
                        if (!p_exact && (p_max <= 0 || i_result.size() <= p_max)) {
                            final long n = pTextMatching.parseLong(p_text, p_start, p_end, true, true);
                            if (n >= 0) {
                                final String i_cs = pString.toString(n);
                                pTextSplitter.processWords(i_cs, 0, i_cs.length(), m_searching_substring_processor, this, i_result, p_max);
                            }
                        }
                        break;
                    }
                    synchronized (this) {
                        if (p_max <= 0 || i_result.size() <= p_max) pTextSplitter.processWords(p_text, p_start, p_end, m_searching_processor, this, i_result, p_max);
                        if (!p_exact && (p_max <= 0 || i_result.size() <= p_max)) pTextSplitter.processWords(p_text, p_start, p_end, m_searching_substring_processor, this, i_result, p_max);
                        if (!p_exact && (p_max <= 0 || i_result.size() <= p_max)) {
                            final long n = pTextMatching.parseLong(p_text, p_start, p_end, true, true);
                            if (n >= 0) {
                                final String i_cs = pString.toString(n);
                                pTextSplitter.processWords(i_cs, 0, i_cs.length(), m_searching_processor, this, i_result, p_max);
                                if (!p_exact && (p_max <= 0 || i_result.size() <= p_max)) pTextSplitter.processWords(i_cs, 0, i_cs.length(), m_searching_substring_processor, this, i_result, p_max);
                            }
                        }
                    }
                    break;
                default: {
                    final pSearchMultipleWords i_context = m_data_substring.get();
                    synchronized (this) {
                        if (pTextSplitter.processWords(p_text, p_start, p_end, i_context, this, null, p_max) == w) outputResults(i_result, i_context.m_docs);
                        final long n = pTextMatching.parseLong(p_text, p_start, p_end, true, true);
                        if (n >= 0) {
                            final String i_cs = pString.toString(n);
                            if (pTextSplitter.processWords(i_cs, 0, i_cs.length(), i_context, this, null, p_max) == w) outputResults(i_result, i_context.m_docs);
                        }
                    }
                    break;
                }
            }
            return i_result;
        }

        public List<String> search(final pSearchText p_text, final List<String> p_merge, final int p_max, final boolean p_exact) {
            if (p_text.size() < 1) return p_merge != null ? p_merge : pString.STRINGS_EMPTY_LIST;
            if (this.m_data == null) return p_merge != null ? p_merge : pString.STRINGS_EMPTY_LIST;
            final List<String> i_result = p_merge != null ? p_merge : new ArrayList<>();
            switch (p_text.ws) {
                case 0:
                    break;
                case 1:
                    synchronized (this) {
                        if (p_max <= 0 || i_result.size() <= p_max) pTextSplitter.processWords(p_text.m_text, p_text.m_start, p_text.m_end, m_searching_spacedword_processor, this, i_result, p_max);
                    }
                    break;
            }
            switch (p_text.w) {
                case 0:
                    break;
                case 1:
                    if (p_text.ws == 1) break;
                    synchronized (this) {
                        if (p_max <= 0 || i_result.size() <= p_max) pTextSplitter.processWords(p_text.m_text, p_text.m_start, p_text.m_end, m_searching_processor, this, i_result, p_max);
                        if (!p_exact && (p_max <= 0 || i_result.size() <= p_max)) pTextSplitter.processWords(p_text.m_text, p_text.m_start, p_text.m_end, m_searching_substring_processor, this, i_result, p_max);
                    }
                    break;
                default: {
                    final pSearchMultipleWords i_context = m_data_substring.get();
                    synchronized (this) {
                        if (pTextSplitter.processWords(p_text, i_context, this, null, p_max) == p_text.w) outputResults(i_result, i_context.m_docs);
                    }
                    break;
                }
            }
            return i_result;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public String toString() {
            final pBaseStringBuilder i_sb = new pBaseStringBuilder();
            if (this.m_data != null) for (final CharSequence i_word : this.m_data.keySet()) {
                i_sb.append(i_word);
                i_sb.append(": ");
                final int[] i_docs = this.m_data.get(i_word);
                for (int i = 2; i < i_docs[0]; i += 2) {
                    if (i > 2) i_sb.append(',');
                    i_sb.append(i_docs[i]);
                }
                i_sb.append('\n');
            }
            return i_sb.toString();
        }

        public void save(final File p_file) throws IOException {
            if (p_file == null) return;
            FileOutputStream i_fos = null;
            try {
                i_fos = new FileOutputStream(p_file);
                save(i_fos);
                i_fos.flush();
            } catch (final IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to save index into file: ", p_file.getAbsolutePath(), ex);
                throw ex;
            } finally {
                pCloseableUtil.close(i_fos, TRACE_PREFIX, p_file);
            }
        }

        @SuppressWarnings("synthetic-access")
        public void save(final OutputStream out) throws IOException {
            final pSingleThreadBufferedWriter bw = new pSingleThreadBufferedWriter(new pSingleThreadOutputStreamWriter(out, pUseEncoding.CHARSET_ISO_8859_1));
            bw.write('#');
            final Date i_now = pDateUtil.getThreadLocal(System.currentTimeMillis());
            bw.write(i_now.toString());
            bw.newLine();
            bw.write("--version=");
            bw.write(pString.toString(serialVersionUID));
            bw.newLine();
            synchronized (this) {
                if (this.m_data != null && this.m_data.size() > 0) for (final CharSequence i_key : this.m_data.keySet()) {
                    final int[] i_docs = this.m_data.get(i_key);
                    if (i_docs[0] == 2) continue;
                    pPropertiesUtil.writeConvert(bw, i_key, true, true);
                    bw.write('=');
                    pSingleThreadWriterUtil.write(bw, i_docs.length, 10);
                    for (int i = 0; i < i_docs[0]; ++i) {
                        bw.write(',');
                        pSingleThreadWriterUtil.write(bw, i_docs[i], 10);
                    }
                    bw.newLine();
                }
            }
            bw.flush();
        }

        @SuppressWarnings({
            "synthetic-access",
            "hiding"
        })
        private class pLoader implements pPropertiesUtil.pPropertyLoader {

            pLoader() {
                // Prevent access warnings on inner classes
            }

            @Override
            public boolean loadProperty(final pBaseStringBuilder p_name, final pBaseStringBuilder p_value, final int data_start) throws Exception {
                try {
                    if (p_name.equals("--version")) {
                        this.m_version = p_value.toString();
                        return true;
                    }
                    int[] i_docs = null;
                    final int[] i_a = pStringTrimTokenizer.nextSubstringData(0, p_value.length());
                    int i = 0;
                    while (pStringTrimTokenizer.nextSubstring(p_value, 0, p_value.length(), ',', i_a)) {
                        if (i == 0) {
                            int n = pIntegerUtil.parseInt(p_value, i_a[1], i_a[2], 10, -1);
                            if (n <= 0 || n > 2 * MAX_SIZE + 2) throw new ParseException(pCharSequenceUtil.concat("Illegal index size: ", p_value, i_a[1], i_a[2]).toString(), data_start);
                            i_docs = new int[n];
                            if (!pStringTrimTokenizer.nextSubstring(p_value, 0, p_value.length(), ',', i_a)) break;
                            n = pIntegerUtil.parseInt(p_value, i_a[1], i_a[2], 10, -1);
                            if (n < 0) throw new ParseException(pCharSequenceUtil.concat("Illegal index data: ", p_value, i_a[1], i_a[2]).toString(), data_start);
                            i_docs[0] = 2;
                            if (!pStringTrimTokenizer.nextSubstring(p_value, 0, p_value.length(), ',', i_a)) break;
                        } else {
                            final int n = pIntegerUtil.parseInt(p_value, i_a[1], i_a[2], 10, -1);
                            if (n < 0) throw new ParseException(pCharSequenceUtil.concat("Illegal index data: ", p_value, i_a[1], i_a[2]).toString(), data_start);
                            if (!pStringTrimTokenizer.nextSubstring(p_value, 0, p_value.length(), ',', i_a)) break;
                            final int v = pIntegerUtil.parseInt(p_value, i_a[1], i_a[2], 10, -1);
                            if (v < 0) throw new ParseException(pCharSequenceUtil.concat("Illegal index data: ", p_value, i_a[1], i_a[2]).toString(), data_start);
                            storeDocument(i_docs, v, n);
                        }
                        i += 2;
                    }
                    if (i_docs[0] > 2) {
                        if (pSearchIndex.this.m_data == null) pSearchIndex.this.m_data = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<>();
                        pSearchIndex.this.m_data.put(p_name.toString(), i_docs);
                    }
                    return true;
                } catch (final ParseException ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Loading failed", ex);
                    this.m_exception = ex;
                }
                return false;
            }

            private ParseException m_exception;
            private String         m_version;

        }

        public void load(final File p_file) throws pFileNotFoundException, IOException, ParseException, Exception {
            synchronized (this) {
                clear();
                final pLoader i_loader = new pLoader();
                pPropertiesUtil.load(i_loader, p_file);
                if (i_loader.m_exception != null) {
                    clear();
                    throw i_loader.m_exception;
                }
                if (i_loader.m_version == null) clear();
                else if (pLongUtil.parseLong(i_loader.m_version, 10, 0L) != serialVersionUID) clear();
            }
        }

        public void clear() {
            synchronized (this) {
                if (this.m_data != null) this.m_data.clear();
            }
        }

        @SuppressWarnings("javadoc")
        public int size() {
            return this.m_data != null ? this.m_data.size() : 0;
        }

        private static String getNoSeparatorWord(final String p_str, final int p_start, final int p_end) {
            int i_pos = pStringTrimTokenizer.indexOfSep(p_str, p_start, p_end, '\u0000');
            if (i_pos >= 0) {
                final pBaseStringBuilder i_builder = m_data_builder.get();
                i_builder.setLength(0);
                int ss = p_start;
                do {
                    i_builder.append(p_str, ss, i_pos);
                    ss = i_pos + 1;
                    i_pos = pStringTrimTokenizer.indexOfSep(p_str, ss, p_end, '\u0000');
                } while (i_pos >= 0);
                i_builder.append(p_str, ss, p_end);
                try {
                    return i_builder.toString();
                } finally {
                    i_builder.clear();
                }
            }
            return null;
        }

        private pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<int[]> m_data;
        private static final long                                        serialVersionUID          = 2409451382065926971L;

        public final static int                                          MAX_SIZE                  = 1024 * 1024 * 1024 - 4;

        private final static pTextSplitter.pWordProcessor                m_registering_processor   = new pTextSplitter.pWordProcessor() {

                                                                                                       @SuppressWarnings("synthetic-access")
                                                                                                       @Override
                                                                                                       public boolean process(final String p_str, final int p_start, final int p_end, final int p_index, final Object p_user_obj1, final Object p_user_obj2, final int p_user_index) {
                                                                                                           ((pSearchIndex) p_user_obj1).addDocumentImpl(p_str, p_start, p_end, p_index, p_user_index);
                                                                                                           ((pSearchIndex) p_user_obj1).addDocumentImpl_NoAccent(p_str, p_start, p_end, p_index, p_user_index);
                                                                                                           ((pSearchIndex) p_user_obj1).addDocumentImpl_Number(p_str, p_start, p_end, p_index, p_user_index);
                                                                                                           final String i_nosep = pSearchIndex.getNoSeparatorWord(p_str, p_start, p_end);
                                                                                                           if (i_nosep != null) {
                                                                                                               ((pSearchIndex) p_user_obj1).addDocumentImpl(i_nosep, 0, i_nosep.length(), p_index, p_user_index);
                                                                                                               ((pSearchIndex) p_user_obj1).addDocumentImpl_NoAccent(i_nosep, p_index, p_user_index);
                                                                                                               ((pSearchIndex) p_user_obj1).addDocumentImpl_Number(i_nosep, p_index, p_user_index);
                                                                                                           }
                                                                                                           return true;
                                                                                                       }

                                                                                                   };
        private final static pTextSplitter.pWordProcessor                m_registering_spaced_processor
                                                                                                            = new pTextSplitter.pWordProcessor() {

                                                                                                                @SuppressWarnings("synthetic-access")
                                                                                                                @Override
                                                                                                                public boolean process(final String p_str, final int p_start, final int p_end, final int p_index, final Object p_user_obj1, final Object p_user_obj2, final int p_user_index) {
                                                                                                                    final String i_nosep = pSearchIndex.getNoSeparatorWord(p_str, p_start, p_end);
                                                                                                                    if (i_nosep != null) {
                                                                                                                        ((pSearchIndex) p_user_obj1).addDocumentImpl(i_nosep, 0, i_nosep.length(), p_index, p_user_index);
                                                                                                                        ((pSearchIndex) p_user_obj1).addDocumentImpl_NoAccent(i_nosep, p_index, p_user_index);
                                                                                                                        ((pSearchIndex) p_user_obj1).addDocumentImpl_Number(i_nosep, p_index, p_user_index);
                                                                                                                    }
                                                                                                                    return true;
                                                                                                                }

                                                                                                            };
        private final static pTextSplitter.pWordProcessor                m_searching_processor     = new pTextSplitter.pWordProcessor() {

                                                                                                       @SuppressWarnings({
                                                                                                           "synthetic-access",
                                                                                                           "unchecked",
                                                                                                           "hiding"
                                                                                                       })
                                                                                                       @Override
                                                                                                       public boolean process(final String p_str, final int p_start, final int p_end, final int p_index, final Object p_user_obj1, final Object p_user_obj2, final int m_max) {
                                                                                                           final List<String> i_result = (List<String>) p_user_obj2;
                                                                                                           if (m_max > 0 && i_result.size() >= m_max) return false;
                                                                                                           final pSearchIndex i_index = (pSearchIndex) p_user_obj1;
                                                                                                           if (i_index.m_data != null) i_index.outputResults(i_result, i_index.m_data.get(p_str, p_start, p_end));
                                                                                                           return true;
                                                                                                       }

                                                                                                   };
        private final static pTextSplitter.pWordProcessor                m_searching_spacedword_processor
                                                                                                            = new pTextSplitter.pWordProcessor() {

                                                                                                                @SuppressWarnings({
                                                                                                                    "synthetic-access",
                                                                                                                    "unchecked",
                                                                                                                    "hiding"
                                                                                                                })
                                                                                                                @Override
                                                                                                                public boolean process(final String p_str, final int p_start, final int p_end, final int p_index, final Object p_user_obj1, final Object p_user_obj2, final int m_max) {
                                                                                                                    final List<String> i_result = (List<String>) p_user_obj2;
                                                                                                                    if (m_max > 0 && i_result.size() >= m_max) return false;
                                                                                                                    final String i_nosep = pSearchIndex.getNoSeparatorWord(p_str, p_start, p_end);
                                                                                                                    if (i_nosep != null) {
                                                                                                                        final pSearchIndex i_index = (pSearchIndex) p_user_obj1;
                                                                                                                        if (i_index.m_data != null) i_index.outputResults(i_result, i_index.m_data.get(i_nosep, 0, i_nosep.length()));
                                                                                                                    } else {
                                                                                                                        final pSearchIndex i_index = (pSearchIndex) p_user_obj1;
                                                                                                                        if (i_index.m_data != null) i_index.outputResults(i_result, i_index.m_data.get(p_str, p_start, p_end));
                                                                                                                    }
                                                                                                                    return true;
                                                                                                                }

                                                                                                            };
        private final static pTextSplitter.pWordProcessor                m_searching_substring_processor
                                                                                                            = new pTextSplitter.pWordProcessor() {

                                                                                                                @SuppressWarnings({
                                                                                                                    "synthetic-access",
                                                                                                                    "unchecked",
                                                                                                                    "hiding"
                                                                                                                })
                                                                                                                @Override
                                                                                                                public boolean process(final String p_str, final int p_start, final int p_end, final int p_index, final Object p_user_obj1, final Object p_user_obj2, final int m_max) {
                                                                                                                    if (p_end - p_start < 2) return true;
                                                                                                                    final List<String> i_result = (List<String>) p_user_obj2;
                                                                                                                    if (m_max > 0 && i_result.size() >= m_max) return false;
                                                                                                                    final pSearchIndex i_index = (pSearchIndex) p_user_obj1;
                                                                                                                    if (i_index.m_data != null) {
                                                                                                                        for (final CharSequence i_word : i_index.m_data.keySet())
                                                                                                                            if (!pCharSequenceUtil_NoRangeCheck.equals(p_str, p_start, p_end, i_word))
                                                                                                                                if (pStringUtil.indexOf((String) i_word, 0, i_word.length(), p_str, p_start, p_end - p_start, 0) >= 0) {
                                                                                                                                    i_index.outputResults(i_result, i_index.m_data.get(i_word));
                                                                                                                                } else if (pCharSequenceUtil_NoRangeCheck.nearlyEquals(p_str, p_start, p_end, i_word)) i_index.outputResults(i_result, i_index.m_data.get(i_word));
                                                                                                                    }
                                                                                                                    return true;
                                                                                                                }

                                                                                                            };
        private final static ThreadLocal<pSearchMultipleWords>            m_data_substring          = new ThreadLocal<pSearchMultipleWords>() {

                                                                                                       @Override
                                                                                                       protected pSearchMultipleWords initialValue() {
                                                                                                           return new pSearchMultipleWords();
                                                                                                       }

                                                                                                   };
        private final static ThreadLocal<pBaseStringBuilder>              m_data_builder            = new ThreadLocal<pBaseStringBuilder>() {

                                                                                                       @Override
                                                                                                       protected pBaseStringBuilder initialValue() {
                                                                                                           return new pBaseStringBuilder();
                                                                                                       }

                                                                                                   };

    }

    public static class pCapitalizer {

        private static String capitalizeOneWord(final CharSequence p_str) {

            final int i_len = p_str.length();
            if (i_len < 1) return "";
            final char c = p_str.charAt(0);
            final char C = Character.toTitleCase(c);
            final char[] i_buffer = p_str.toString().toLowerCase().toCharArray();
            i_buffer[0] = C;
            return new String(i_buffer);
        }

        private static void capitalizeOneWord(final pAppendable p_result, final CharSequence p_str, final int p_start, final int p_end) {
            final int i_len = p_end - p_start;
            if (i_len > 0) {
                final char c = p_str.charAt(p_start);
                final char C = Character.toTitleCase(c);
                p_result.append(C);
                if (i_len > 1) if (p_result instanceof pBaseStringBuilder)
                    ((pBaseStringBuilder) p_result).appendLowerCase(p_str.toString(), p_start + 1, p_end);
                else
                    p_result.append(pCharSequenceUtil.substring(p_str, p_start + 1, p_end).toLowerCase());
            }
        }

        public static String capitalize(final String p_str) {
            return capitalizeImpl(p_str, 0, p_str.length());
        }

        public static String capitalize(final CharSequence p_str, final int p_start, final int p_end) {
            pCharSequenceUtil.checkRange(p_str, p_start, p_end);
            return capitalizeImpl(p_str, p_start, p_end);
        }

        public static String capitalizeImpl(final CharSequence p_str, final int p_start, final int p_end) {
            if (p_end - p_start < 1) return "";
            boolean i_voyels = false;
            for (int i = p_start; i < p_end; ++i) {
                final char c = p_str.charAt(i);
                switch (c) {
                    case 'A':
                    case 'a':
                    case 'I':
                    case 'i':
                    case 'E':
                    case 'e':
                    case 'O':
                    case 'o':
                    case 'U':
                    case 'u':
                    case 'Y':
                    case 'y':
                        i_voyels = true;
                        break;
                    case '{':
                    case '[':
                    case '(':
                        if (i == p_start) {
                            final pStringBuilder i_result = new pStringBuilder();
                            i_result.append(c);
                            capitalize(i_result, p_str, i + 1, p_end);
                            return i_result.toString();
                        }
                    //$FALL-THROUGH$
                    default:
                        if (Character.isWhitespace(c) || c == '&' || c == '-') {
                            if (i_voyels) {
                                final pStringBuilder i_result = new pStringBuilder();
                                capitalize(i_result, p_str, p_start, i);
                                i_result.append(c);
                                capitalize(i_result, p_str, i + 1, p_end);
                                return i_result.toString();
                            }
                            if (i == p_start) {
                                final pStringBuilder i_result = new pStringBuilder();
                                i_result.append(c);
                                capitalize(i_result, p_str, i + 1, p_end);
                                return i_result.toString();
                            }
                            if (i - p_start == 2) {
                                final char c1 = p_str.charAt(p_start);
                                final char c2 = p_str.charAt(p_start + 1);
                                if ((c1 == 'S' || c1 == 's') && (c2 == 'T' || c2 == 't')) {
                                    final pStringBuilder i_result = new pStringBuilder();
                                    i_result.append('S');
                                    i_result.append('t');
                                    i_result.append(c);
                                    capitalize(i_result, p_str, i + 1, p_end);
                                    return i_result.toString();
                                }
                            }
                            final pStringBuilder i_result = new pStringBuilder();
                            i_result.appendUpperCase(p_str.toString(), p_start, i);
                            i_result.append(c);
                            capitalize(i_result, p_str, i + 1, p_end);
                            return i_result.toString();
                        }
                        break;
                }
            }
            if (i_voyels) return capitalizeOneWord(pCharSequenceUtil.substring(p_str, p_start, p_end));
            return pCharSequenceUtil.substring(p_str, p_start, p_end).toUpperCase();
        }

        public static void capitalize(final pAppendable i_result, final CharSequence p_str, final int p_start, final int p_end) {
            pCharSequenceUtil.checkRange(p_str, p_start, p_end);
            capitalizeImpl(i_result, p_str, p_start, p_end);
        }

        private static void capitalizeImpl(final pAppendable i_result, final CharSequence p_str, final int p_start, final int p_end) {
            if (p_end - p_start < 1) return;
            boolean i_voyels = false;
            for (int i = p_start; i < p_end; ++i) {
                final char c = p_str.charAt(i);
                switch (c) {
                    case 'A':
                    case 'a':
                    case 'I':
                    case 'i':
                    case 'E':
                    case 'e':
                    case 'O':
                    case 'o':
                    case 'U':
                    case 'u':
                    case 'Y':
                    case 'y':
                        i_voyels = true;
                        break;
                    case '{':
                    case '[':
                    case '(':
                        if (i == p_start) {
                            i_result.append(c);
                            capitalizeImpl(i_result, p_str, i + 1, p_end);
                            return;
                        }
                    //$FALL-THROUGH$
                    default:
                        if (Character.isWhitespace(c) || c == '&' || c == '-') {
                            if (i_voyels) {
                                capitalizeImpl(i_result, p_str, p_start, i);
                                i_result.append(c);
                                capitalizeImpl(i_result, p_str, i + 1, p_end);
                                return;
                            }
                            if (i == p_start) {
                                i_result.append(c);
                                capitalizeImpl(i_result, p_str, i + 1, p_end);
                                return;
                            }
                            if (i - p_start == 2) {
                                final char c1 = p_str.charAt(p_start);
                                final char c2 = p_str.charAt(p_start + 1);
                                if ((c1 == 'S' || c1 == 's') && (c2 == 'T' || c2 == 't')) {
                                    i_result.append("St");
                                    i_result.append(c);
                                    capitalizeImpl(i_result, p_str, i + 1, p_end);
                                    return;
                                }
                            }
                            i_result.append(pCharSequenceUtil.substring(p_str, p_start, i).toUpperCase());
                            i_result.append(c);
                            capitalizeImpl(i_result, p_str, i + 1, p_end);
                            return;
                        }
                        break;
                }
            }
            if (i_voyels)
                capitalizeOneWord(i_result, p_str, p_start, p_end);
            else
                i_result.append(pCharSequenceUtil.substring(p_str, p_start, p_end).toUpperCase());
        }
    }

    /**
     * Compare two human text in a logical way
     *
     * @param p_a name A
     * @param p_b name B
     * @return <code>-1, 0, +1</code> if A &lt; B, A == B, A &gt; B
     */
    public static int compareToLogicalIgnoreCase(final String p_a, final String p_b) {
        if (p_a == null) return p_b == null ? 0 : -1;
        if (p_b == null) return 1;
        return compareToLogicalIgnoreCase(p_a, 0, p_a.length(), p_b, 0, p_b.length());
    }

    /**
     * Compare two human text in a logical way
     *
     * @param p_a      name A
     * @param p_starta substring start index in A
     * @param p_enda   substring end index in A
     * @param p_b      name B
     * @param p_startb substring start index in B
     * @param p_endb   substring end index in B
     * @return <code>-1, 0, +1</code> if A &lt; B, A == B, A &gt; B
     */
    public static int compareToLogicalIgnoreCase(final String p_a, final int p_starta, final int p_enda, final String p_b, final int p_startb, final int p_endb) {
        if (pString.equalsIgnoreCase(p_a, p_starta, p_enda, p_b, p_startb, p_endb)) return 0;
        final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_starta, p_enda);
        final int[] i_b = pStringTrimTokenizer.nextSubstringData(p_startb, p_endb);
        while (true) {
            boolean i_na = pStringTrimTokenizer.nextSubstring(p_a, p_starta, p_enda, (char) 0, i_a);
            boolean i_nb = pStringTrimTokenizer.nextSubstring(p_b, p_startb, p_endb, (char) 0, i_b);
            if (!i_na && !i_nb) return 0;
            if (!i_na) return -1;
            if (!i_nb) return 1;
            long i_da = 0, i_db = 0;
            i_da = pTextMatching.parseLong(p_a, i_a[1], i_a[2], false, false);
            i_na = i_da >= 0;
            i_db = pTextMatching.parseLong(p_b, i_b[1], i_b[2], false, false);
            i_nb = i_db >= 0;
            if (i_na && i_nb) {
                if (i_da != i_db) return i_da < i_db ? -1 : 1;
            } else {
                final int r = pSubString.compareToLogicalIgnoreCase(p_a, i_a[1], i_a[2], p_b, i_b[1], i_b[2]);
                if (r != 0) return r;
            }
        }
    }

    public static class pTextMatching {

        protected static boolean equalsWordToLogicalIgnoreCaseImpl(final String p_a, final int p_starta, final int p_enda, final String p_b, final int p_startb, final int p_endb) {
            if (pString.equalsIgnoreCase(p_a, p_starta, p_enda, p_b, p_startb, p_endb)) return true;
            long i_da = 0, i_db = 0;
            i_da = pTextMatching.parseLong(p_a, p_starta, p_enda, true, true);
            boolean i_na = i_da >= 0;
            i_db = pTextMatching.parseLong(p_b, p_startb, p_endb, true, true);
            boolean i_nb = i_db >= 0;
            if (i_na && i_nb) {
                if (i_da != i_db) return false;
                return true;
            }
            if (p_enda - p_starta == p_endb - p_startb) if (pString.pTextMatch.usCollator.compare(p_a.substring(p_starta, p_enda), p_b.substring(p_startb, p_endb)) == 0) return true;
            if (pSubString.compareToLogicalIgnoreCase(p_a, p_starta, p_enda, p_b, p_startb, p_endb) == 0) return true;
            return false;
        }

        /**
         * Compare two human text in a logical way
         *
         * @param p_a      A
         * @param p_b      B
         * @return true if A and B match
         */
        public static boolean equals(final String p_a, final String p_b) {
            if (p_a == null && p_b == null) return true;
            if (p_a == null) return false;
            if (p_b == null) return false;
            return equals(p_a, 0, p_a != null ? p_a.length() : 0, p_b, 0, p_b != null ? p_b.length() : 0);
        }

        /**
         * Compare two human text in a logical way
         *
         * @param p_a      A
         * @param p_starta
         * @param p_enda
         * @param p_b      B
         * @param p_startb
         * @param p_endb
         * @return true if A and B match
         */
        public static boolean equals(final String p_a, final int p_starta, final int p_enda, final String p_b, final int p_startb, final int p_endb) {
            return equals(p_a, p_starta, p_enda, p_b, p_startb, p_endb, false);
        }

        /**
         * The word loop both matchings share: p_deep matches each word with pDeepTextMatching's
         * near matching, else with this class's.
         */
        static boolean equals(final String p_a, final int p_starta, final int p_enda, final String p_b, final int p_startb, final int p_endb, final boolean p_deep) {
            if (pString.equalsIgnoreCase(p_a, p_starta, p_enda, p_b, p_startb, p_endb)) return true;
            final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_starta, p_enda);
            final int[] i_b = pStringTrimTokenizer.nextSubstringData(p_startb, p_endb);
            while (true) {
                final boolean i_na = pStringTrimTokenizer.nextSubstring(p_a, p_starta, p_enda, (char) 0, i_a);
                final boolean i_nb = pStringTrimTokenizer.nextSubstring(p_b, p_startb, p_endb, (char) 0, i_b);
                if (!i_na && !i_nb) return true;
                if (!i_na) return false;
                if (!i_nb) return false;
                final int i_la = pCharSequenceUtil.indexOfDigitEnd(p_a, i_a[1], i_a[2]);
                final int i_lb = pCharSequenceUtil.indexOfDigitEnd(p_b, i_b[1], i_b[2]);
                if (i_la > 0 && i_la < i_a[2]) if (i_lb > 0 && i_lb < i_b[2]) {
                    if (!equalsWord(p_deep, p_a, i_a[1], i_la, p_b, i_b[1], i_lb)) return false;
                    i_a[0] = i_la;
                    i_b[0] = i_lb;
                } else {
                    if (!equalsWord(p_deep, p_a, i_a[1], i_la, p_b, i_b[1], i_b[2])) return false;
                    i_a[0] = i_la;
                } else if (i_lb > 0 && i_lb < i_b[2]) {
                    if (!equalsWord(p_deep, p_a, i_a[1], i_a[2], p_b, i_b[1], i_lb)) return false;
                    i_b[0] = i_lb;
                } else if (!equalsWord(p_deep, p_a, i_a[1], i_a[2], p_b, i_b[1], i_b[2])) return false;
            }
        }

        private static boolean equalsWord(final boolean p_deep, final String p_a, final int p_starta, final int p_enda, final String p_b, final int p_startb, final int p_endb) {
            return p_deep ? pDeepTextMatching.equalsWordToLogicalIgnoreCaseImpl(p_a, p_starta, p_enda, p_b, p_startb, p_endb) : equalsWordToLogicalIgnoreCaseImpl(p_a, p_starta, p_enda, p_b, p_startb, p_endb);
        }

        public static long parseLong(final String p_a, final int p_starta, final int p_enda, final boolean p_roman, final boolean p_numbers) {
            long i_result = pLongUtil.parseLong(p_a, p_starta, p_enda, 10, -1L);
            if (i_result >= 0) return i_result;
            if (p_roman) {
                i_result = pString.parseRomanLong(p_a, p_starta, p_enda, -1L);
                if (i_result >= 0) return i_result;
            }
            if (p_numbers) return pLanguageConverters.getDefaultInstance().parse(p_a, p_starta, p_enda, -1);
            return -1L;
        }

    }

    public static class pDeepTextMatching extends pTextMatching {

        @SuppressWarnings("synthetic-access")
        protected static boolean equalsWordToLogicalIgnoreCaseImpl(final String p_a, final int p_starta, final int p_enda, final String p_b, final int p_startb, final int p_endb) {
            if (pString.equalsIgnoreCase(p_a, p_starta, p_enda, p_b, p_startb, p_endb)) return true;
            long i_da = 0, i_db = 0;
            i_da = pTextMatching.parseLong(p_a, p_starta, p_enda, true, true);
            boolean i_na = i_da >= 0;
            i_db = pTextMatching.parseLong(p_b, p_startb, p_endb, true, true);
            boolean i_nb = i_db >= 0;
            if (i_na && i_nb) {
                if (i_da != i_db) return false;
                return true;
            }
            if (pSubString.compareToLogicalIgnoreCase(p_a, p_starta, p_enda, p_b, p_startb, p_endb) == 0) return true;
            return pCharSequenceUtil_NoRangeCheck.nearlyEquals(p_a, p_starta, p_enda, p_b, p_startb, p_endb);
        }

        // A static method is hidden, not overridden: the inherited equals would still match words
        // with pTextMatching's version, so the deep class has its own equals that ask the shared
        // word loop for the one above.
        public static boolean equals(final String p_a, final String p_b) {
            if (p_a == null && p_b == null) return true;
            if (p_a == null) return false;
            if (p_b == null) return false;
            return equals(p_a, 0, p_a.length(), p_b, 0, p_b.length());
        }

        public static boolean equals(final String p_a, final int p_starta, final int p_enda, final String p_b, final int p_startb, final int p_endb) {
            return equals(p_a, p_starta, p_enda, p_b, p_startb, p_endb, true);
        }

    }

    public static CharSequence canonicalize(final String p_a, final int p_starta, final int p_enda) {
        final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_starta, p_enda);
        final pStringBuilder i_result = new pStringBuilder();
        while (true) {
            final boolean i_na = pStringTrimTokenizer.nextSubstring(p_a, p_starta, p_enda, (char) 0, i_a);
            if (!i_na) break;
            final int i_la = pCharSequenceUtil.indexOfDigitEnd(p_a, i_a[1], i_a[2]);
            if (i_la > 0 && i_la < i_a[2]) {
                i_result.append(p_a, i_a[1], i_la);
                i_a[0] = i_la;
            } else
                i_result.append(p_a, i_a[1], i_a[2]);
            i_result.append(' ');
        }
        return i_result;
    }

    public static int matchesToLogicalIgnoreCase(final String p_a, final int p_starta, final int p_enda, final String p_b, final int p_startb, final int p_endb) {
        if (pString.equalsIgnoreCase(p_a, p_starta, p_enda, p_b, p_startb, p_endb)) return 100;
        final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_starta, p_enda);
        final int[] i_b = pStringTrimTokenizer.nextSubstringData(p_startb, p_endb);
        int n = 0;
        int count = 0;
        while (true) {
            final boolean i_na = pStringTrimTokenizer.nextSubstring(p_a, p_starta, p_enda, (char) 0, i_a);
            final boolean i_nb = pStringTrimTokenizer.nextSubstring(p_b, p_startb, p_endb, (char) 0, i_b);
            if (!i_na && !i_nb) return n == count ? 100 : n * 100 / count;
            count++;
            if (!i_na) return n == count ? 100 : n * 100 / count;
            if (!i_nb) return n == count ? 100 : n * 100 / count;
            final int i_la = pCharSequenceUtil.indexOfDigitEnd(p_a, i_a[1], i_a[2]);
            final int i_lb = pCharSequenceUtil.indexOfDigitEnd(p_b, i_b[1], i_b[2]);
            if (i_la > 0 && i_la < i_a[2]) if (i_lb > 0 && i_lb < i_b[2]) {
                if (pTextMatching.equalsWordToLogicalIgnoreCaseImpl(p_a, i_a[1], i_la, p_b, i_b[1], i_lb)) {
                    i_a[0] = i_la;
                    i_b[0] = i_lb;
                    ++n;
                }
            } else {
                if (pTextMatching.equalsWordToLogicalIgnoreCaseImpl(p_a, i_a[1], i_la, p_b, i_b[1], i_b[2])) {
                    i_a[0] = i_la;
                    ++n;
                }
            } else if (i_lb > 0 && i_lb < i_b[2]) {
                if (pTextMatching.equalsWordToLogicalIgnoreCaseImpl(p_a, i_a[1], i_a[2], p_b, i_b[1], i_lb)) {
                    i_b[0] = i_lb;
                    ++n;
                }
            } else if (pTextMatching.equalsWordToLogicalIgnoreCaseImpl(p_a, i_a[1], i_a[2], p_b, i_b[1], i_b[2]))
                if (!pString.equalsIgnoreCase(p_a, i_a[1], i_a[2], pTextIndexer.ARTICLES)) ++n;
        }
    }

    public static int logicalIgnoreCaseHashCode(final String p_a, final int p_starta, final int p_enda) {
        final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_starta, p_enda);
        int r = 0;
        while (true) {
            final boolean i_na = pStringTrimTokenizer.nextSubstring(p_a, p_starta, p_enda, (char) 0, i_a);
            if (!i_na) break;
            final int i_la = pCharSequenceUtil.indexOfDigitEnd(p_a, i_a[1], i_a[2]);
            if (i_la > 0 && i_la < i_a[2]) {
                int h = 0;
                for (int i = i_a[1]; i < i_la; ++i)
                    h = 31 * h + p_a.charAt(i);
                r += h;
                i_a[0] = i_la;
            } else if (i_la > 0 && i_la == i_a[2]) {
                int h = 0;
                for (int i = i_a[1]; i < i_la; ++i)
                    h = 31 * h + p_a.charAt(i);
                r += h;
            } else {
                int h = 0;
                for (int i = i_a[1]; i < i_a[2]; ++i) {
                    final char c = p_a.charAt(i);
                    if (c >= 'a' && c <= 'z')
                        h = 31 * h + c;
                    else
                        h = 31 * h + Character.toLowerCase(c);
                }
                r += h;
            }
        }
        return r;
    }

    public static class pTextSplitter {

        public static interface pWordProcessor {

            @SuppressWarnings("javadoc")
            boolean process(final String p_str, final int p_start, final int p_end, final int p_index, final Object p_user_obj1, final Object p_user_obj2, final int p_user_index);

        }

        public static int countWords(final CharSequence p_str, final int p_start, final int p_end) {
            final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_start, p_end);
            int n = 0;
            while (pStringTrimTokenizer.nextSubstring(p_str, p_start, p_end, (char) 0, i_a))
                ++n;
            return n;
        }

        public static int countSpacedWords(final CharSequence p_str, final int p_start, final int p_end) {
            final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_start, p_end);
            int n = 0;
            while (pStringTrimTokenizer.nextSubstring(p_str, p_start, p_end, (char) 1, i_a))
                ++n;
            return n;
        }

        public static int processWords(final String p_a, final int p_starta, final int p_enda, final pTextSplitter.pWordProcessor p_processor, final Object p_user_obj1, final Object p_user_obj2, final int p_user_index) {
            if (pCharSequenceUtil.checkRange(p_a, p_starta, p_enda) > 0) {
                final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_starta, p_enda);
                int count = 0;
                while (true) {
                    final boolean i_na = pStringTrimTokenizer.nextSubstring(p_a, p_starta, p_enda, (char) 0, i_a);
                    if (!i_na) break;
                    final int i_la = pCharSequenceUtil.indexOfDigitEnd(p_a, i_a[1], i_a[2]);
                    if (i_la > 0 && i_la < i_a[2]) {
                        if (!p_processor.process(p_a, i_a[1], i_la, count, p_user_obj1, p_user_obj2, p_user_index)) return count;
                        ++count;
                        i_a[0] = i_la;
                    } else {
                        if (!p_processor.process(p_a, i_a[1], i_a[2], count, p_user_obj1, p_user_obj2, p_user_index)) return count;
                        ++count;
                    }
                }
                return count;
            }
            return 0;
        }

        public static int processWords(final pSearchIndex.pSearchText p_a, final pTextSplitter.pWordProcessor p_processor, final Object p_user_obj1, final Object p_user_obj2, final int p_user_index) {
            final int i_len = p_a.size();
            if (i_len > 0) {
                int count = 0;
                for (int i = 0; i < i_len; ++i) {
                    if (!p_a.process(i, p_processor, p_user_obj1, p_user_obj2, p_user_index)) return count;
                    ++count;
                }
                return count;
            }
            return 0;
        }

        public static int processSpacedWords(final String p_a, final int p_starta, final int p_enda, final pTextSplitter.pWordProcessor p_processor, final Object p_user_obj1, final Object p_user_obj2, final int p_user_index) {
            if (pCharSequenceUtil.checkRange(p_a, p_starta, p_enda) > 0) {
                final int[] i_a = pStringTrimTokenizer.nextSubstringData(p_starta, p_enda);
                int count = 0;
                while (true) {
                    final boolean i_na = pStringTrimTokenizer.nextSubstring(p_a, p_starta, p_enda, (char) 1, i_a);
                    if (!i_na) break;
                    final int i_la = pCharSequenceUtil.indexOfDigitEnd(p_a, i_a[1], i_a[2]);
                    if (i_la > 0 && i_la < i_a[2]) {
                        if (!p_processor.process(p_a, i_a[1], i_la, count, p_user_obj1, p_user_obj2, p_user_index)) return count;
                        ++count;
                        i_a[0] = i_la;
                    } else {
                        if (!p_processor.process(p_a, i_a[1], i_a[2], count, p_user_obj1, p_user_obj2, p_user_index)) return count;
                        ++count;
                    }
                }
                return count;
            }
            return 0;
        }

    }

    private pHumanText() {
        // Disable default constructor
    }

    @SuppressWarnings("javadoc")
    public static final String TRACE_PREFIX = "SearchIndex";

}
