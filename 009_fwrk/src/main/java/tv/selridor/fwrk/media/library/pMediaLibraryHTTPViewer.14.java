package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandlerUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
	public static final pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty("server.(${ID}).libraries.open", System.getProperty("user.home") + "/Music/GMS-Library", true, false, true, false);
	public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty("server.(${ID}).libraries.recent", "", true, false, true, false);
	
	private static class pNode_MediaLibrary extends pDefaultHasLastModified {
		private pStateHandler m_handler_state;
		private File m_folder;
		private pMediaLibrary m_library;

		public pNode_MediaLibrary(File p_folder) {
			super("", System.currentTimeMillis());
			m_folder = p_folder;
			m_handler_state = new pStateHandler(this, "Media Library (" + p_folder.getAbsolutePath() + ")");
		}

		public void setMediaLibrary(pMediaLibrary p_library) {
			m_library = p_library;
			updated();
		}

		public File getFolder() {
			return m_folder;
		}

		public pMediaLibrary getMediaLibrary() {
			return m_library;
		}

		public pStateHandler.STATE getStatus() {
			return m_handler_state.getState();
		}

		public void setStatus(pStateHandler.STATE p_state) {
			m_handler_state.setState(p_state);
			updated();
		}
	}

	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {

		public static class pSession extends pDefaultHasID implements pListUtil.pListIterator<File> {
			private pMediaLibrary.pMediaDocumentGroup m_data_group;
			private File[] m_data_files;
			private boolean m_flag_valid;
			private pPlaylistFileListDocument m_data_list;
			private pHTTPUserSession m_data_session_user;
			private pQueryParameters m_data_params;
			private pMediaTranscoder m_data_transcoder;
			private pMediaLibrary.pMediaDocument m_data_document_first;
			// Alternative files and documents, indexed like m_data_files (null where an entry has none)
			private ArrayList<ArrayList<File>> m_alts;
			private ArrayList<ArrayList<pMediaLibrary.pMediaDocument>> m_alt_docs;
			private File m_data_file_for_transcoding;
			private pMediaLibrary.pMediaDocument m_data_doc_for_transcoding;
			private String m_data_library_id;
			private pHTTPRequestHandler m_handler;

			public pSession(String p_id, String p_library_id, pMediaLibrary.pMediaDocumentGroup p_group, pPlaylistFileListDocument p_list, pHTTPUserSession p_data_session_user) {
				super(p_id);
				m_data_library_id = p_library_id;
				m_data_group = p_group;
				m_data_list = p_list;
				m_data_session_user = p_data_session_user;
				m_data_document_first = (pMediaLibrary.pMediaDocument) p_list.getFirstDocument();
				m_data_files = new File[p_list.size()];
				
				int i_len = p_list.size();
				for (int i = 0; i < i_len; i++) {
					pFileDocument i_sdoc = p_list.elementAt(i);
					int i_alen = p_list.countAlt(i_sdoc);
					m_data_files[i] = i_sdoc.getFile();
					if (i_alen > 0) {
						if (m_alts == null) {
							m_alts = new ArrayList<>(p_list.size());
							m_alt_docs = new ArrayList<>(p_list.size());
							for (int j = 0; j < i; j++) {
								m_alts.add(null);
								m_alt_docs.add(null);
							}
						}
						m_alts.add(new ArrayList<File>(i_alen));
						m_alt_docs.add(new ArrayList<pMediaLibrary.pMediaDocument>(i_alen));
						for (int j = 0; j < i_alen; j++) {
							pFileDocument i_alt = p_list.getAlt(i_sdoc, j);
							m_alts.get(i).add(i_alt.getFile());
							m_alt_docs.get(i).add((pMediaLibrary.pMediaDocument) i_alt);
						}
					} else if (m_alts != null) {
						m_alts.add(null);
						m_alt_docs.add(null);
					}
				}
				
				for (int i = 0; i < m_data_files.length; i++) {
					if (m_data_files[i] != null) {
						pFileDocument i_sdoc = p_list.elementAt(i);
						m_data_files[i] = resolveFile(i_sdoc, m_data_files[i]);
						if (m_alts != null && m_alts.get(i) != null) {
							for (int j = 0; j < m_alts.get(i).size(); j++) {
								pFileDocument i_alt = p_list.getAlt(i_sdoc, j);
								m_alts.get(i).set(j, resolveFile(i_alt, m_alts.get(i).get(j)));
							}
						}
					}
				}
				initFileList();
				
				if (m_data_files[0].isFile()) {
					m_data_file_for_transcoding = m_data_files[0];
					m_data_doc_for_transcoding = (pMediaLibrary.pMediaDocument) p_list.getFirstDocument();
				}
			}

			public File getFileForTranscoding() {
				return m_data_file_for_transcoding;
			}

			public pMediaLibrary.pMediaDocument getMediaDocumentForTranscoding() {
				return m_data_doc_for_transcoding;
			}

			private File resolveFile(pFileDocument p_doc, File p_file) {
				long i_now = System.currentTimeMillis();
				p_file = pFileUtil.resolveFile(p_file);
				long i_now2 = System.currentTimeMillis();
				// Only trace slow resolutions
				if (i_now2 - i_now > 5L && pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Resolving file: ", p_file.getAbsolutePath(), " ", pString.toString(i_now2 - i_now), "ms");
				}
				return p_file;
			}

			private void initFileList() {
				m_flag_valid = true;
				for (File i_file : m_data_files) {
					if (i_file == null || !i_file.exists() && !pFileUtil.trust(i_file)) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Cannot find document file: ", i_file != null ? i_file.getAbsolutePath() : "null");
						}
						m_flag_valid = false;
						return;
					}
				}
				if (m_alts != null) {
					for (int i = 0; i < m_data_files.length; i++) {
						if (m_data_files[i] != null) {
							ArrayList<File> i_alts = m_alts.get(i);
							if (i_alts != null) {
								for (File i_file : i_alts) {
									if (i_file == null || !i_file.exists() && !pFileUtil.trust(i_file)) {
										if (pStaticTraceImpl.isErrorEnabled()) {
											pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Cannot find document file: ", i_file != null ? i_file.getAbsolutePath() : "null");
										}
										m_flag_valid = false;
										return;
									}
								}
							}
						}
					}
				}
			}

			public File getFirstFile() {
				return m_data_files[0];
			}

			public String getURL() {
				pURIAndQueryParameters i_uri = new pURIAndQueryParameters("/rose/" + m_data_document_first.getMediaLibrary().getID() + "/play/" + getID());
				return i_uri.toString();
			}

			public pMediaLibrary.pMediaDocumentGroup getGroup() {
				return m_data_group;
			}

			public void check() {
				initFileList();
			}

			public boolean isValid() {
				return m_flag_valid;
			}

			public String getQueryParameter(String p_name, String p_default) {
				return m_data_params != null ? m_data_params.getQueryParameter(p_name, p_default) : p_default;
			}

			public void setQueryParameter(String p_name, String p_value) {
				if (m_data_params == null) {
					m_data_params = new pQueryParameters("");
				}
				m_data_params.putValue(p_name, p_value);
			}

			public void setMediaTranscoder(pMediaTranscoder p_transcoder) {
				m_data_transcoder = p_transcoder;
			}

			public pMediaTranscoder getMediaTranscoder() {
				return m_data_transcoder;
			}

			public pMediaLibrary.pMediaDocument getFirstMediaDocument() {
				return (pMediaLibrary.pMediaDocument) m_data_list.getFirstDocument();
			}

			public void setHandler(pHTTPRequestHandler_FileResponse i_handler) {
				m_handler = i_handler;
			}

			public pHTTPRequestHandler getHandler() {
				return m_handler;
			}

			@Override
			public int size() {
				return m_data_files.length;
			}

			@Override
			public File get(int i) {
				return m_data_files[i];
			}

			@Override
			public boolean contains(File e) {
				int i_len = size();
				for (int i = 0; i < i_len; i++) {
					if (m_data_files[i].equals(e)) {
						return true;
					}
				}
				return false;
			}

			public void setID(String p_id) {
				changeID(p_id);
			}
		}

		private static class pSessionList implements pString.pHasJSONString {
			private pObjectCache m_data_sessions = new pObjectCache("pMediaLibraryHTTPViewer.cache.play_sessions", "Media Library HTTP Viewer: Play Sessions");
			private HashMap<pMediaLibrary.pMediaDocument, String> m_data_session_ids = new HashMap<>();
			private HashMap<File, String> m_data_files = new HashMap<>();

			public void removeByLibraryID(String p_library_id) {
				ArrayList<String> i_to_remove = new ArrayList<>();
				for (Object i_id : m_data_sessions.keySet()) {
					pSession i_session = (pSession) m_data_sessions.get(i_id);
					if (i_session != null && i_session.m_data_library_id.equals(p_library_id)) {
						i_to_remove.add(i_id.toString());
						m_data_files.remove(i_session.get(0));
					}
				}
				int i_len = i_to_remove.size();
				for (int i = 0; i < i_len; i++) {
					m_data_sessions.remove(i_to_remove.get(i));
				}
				
				ArrayList<pMediaLibrary.pMediaDocument> id_to_remove = new ArrayList<>();
				for (pMediaLibrary.pMediaDocument i_doc : m_data_session_ids.keySet()) {
					if (i_doc.getMediaLibrary().getID().equals(p_library_id)) {
						id_to_remove.add(i_doc);
					}
				}
				int i_dlen = id_to_remove.size();
				for (int i = 0; i < i_dlen; i++) {
					m_data_session_ids.remove(id_to_remove.get(i));
				}
			}

			public void put(String p_id, pSession p_session, pMediaLibrary.pMediaDocument p_doc) {
				m_data_sessions.put(p_id, p_session);
				if (p_doc != null) {
					m_data_session_ids.put(p_doc, p_id);
					if (p_session.size() == 1) {
						m_data_files.put(p_session.get(0), p_id);
					}
				}
			}

			public void remove(String p_id, pSession p_session, pMediaLibrary.pMediaDocument p_doc) {
				m_data_sessions.remove(p_id);
				if (p_doc != null) {
					m_data_session_ids.remove(p_doc);
					if (p_session.size() == 1) {
						m_data_files.remove(p_session.get(0), p_id);
					}
				} else if (p_session.size() == 1) {
					m_data_session_ids.remove(p_session.getFirstMediaDocument());
					m_data_files.remove(p_session.get(0), p_id);
				}
			}

			public pSession get(String p_id, Object[] i_obsolete) {
				Object i_ofile = m_data_sessions.get(p_id, i_obsolete);
				if (i_ofile != pObject.NULL && i_ofile instanceof pSession) {
					return (pSession) i_ofile;
				}
				return null;
			}

			public pSession get(pMediaLibrary.pMediaDocument p_doc) {
				String i_id = m_data_session_ids.get(p_doc);
				if (i_id != null) {
					return get(i_id, null);
				}
				return null;
			}

			public pSession get(File p_file) {
				String i_id = m_data_files.get(p_file);
				if (i_id != null) {
					return get(i_id, null);
				}
				return null;
			}

			@Override
			public String toJSONString() {
				return m_data_sessions.toJSONString();
			}

			@Override
			public void append(pJSONObjectBuilder i_result) {
				m_data_sessions.append(i_result);
			}
		}
	}
	
	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {
		public static final String ANAME_DELETE_LIBRARY_RECENT = "delete-openlibrary-recent";

		private abstract static class pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action() {
			}

			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}
		
		private static class pHTTPRequest_Handler_Action_GetLibraries extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetLibraries() {
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				pHTTPMessage_Response i_response = pHTTPRequestHandlerUtil.handleLastModified(p_request, m_libraries, "application/json; charset=\"UTF-8\"");
				
				if (i_response != null) {
					return i_response;
				}

				StringBuilder i_result = new StringBuilder("while(1);");
				i_result.append("{\"libraries\":[");
				{
					int n = 0;
					for (Object i_obj : m_libraries.getObjectList()) {
						pNode_MediaLibrary i_node = (pNode_MediaLibrary) i_obj;
						pMediaLibrary i_library = i_node.getMediaLibrary();
						if (n > 0) {
							i_result.append(',');
						}

						if (i_library == null) {
							i_result.append("{\"name\":\"");
							pJSON.appendJSON(i_result, i_node.getFolder().getAbsolutePath());
							i_result.append('"');
							i_result.append(",\"state\":\"");
							i_result.append(i_node.getStatus());
							i_result.append("\"}");
						} else {
							i_result.append("{\"id\":\"");
							i_result.append(i_library.getID());
							i_result.append("\",\"name\":\"");
							pJSON.appendJSON(i_result, i_library.getName());
							i_result.append("\",\"thumbnail_uri\":\"/rose/");
							i_result.append(i_library.getID());
							i_result.append("/resources/");
							pJSON.appendJSON(i_result, pTheaterView.getThumbnailHTTPURL(p_viewer.m_data_handler_file_resources, i_library, i_library));
							i_result.append("\",\"backdrop_uri\":\"/rose/");
							pJSON.appendJSON(i_result, pTheaterView.getBackdropHTTPURL(i_library, i_library));
							i_result.append(i_library.getID());
							i_result.append("/resources/");
							i_result.append('"');
							i_result.append(",\"state\":\"");
							i_result.append(i_node.getStatus());
							i_result.append("\"}");
						}
						n++;
					}
				}
				i_result.append("],\"recents\":[");
				{
					int n = 0;
					for (String i_recent : pStringList.split(new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT), "|")) {
						if (n > 0) {
							i_result.append(",{");
						} else {
							i_result.append('{');
						}
						i_result.append("\"file\":\"");
						pJSON.appendJSON(i_result, i_recent);
						i_result.append("\",\"delete_url\":\"/server?");
						i_result.append(ANAME_DELETE_LIBRARY_RECENT);
						i_result.append("=&folder=");
						pJSON.appendJSON(i_result, pURLEncoder.encode(i_recent, pUseEncoding.CHARSET_UTF_8));
						i_result.append("\"}");
						n++;
					}
				}
				i_result.append("]}");
				return returnJSON(p_request, i_result);
			}
		}

		private static class pHTTPRequest_Handler_Action_OpenLibrary extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_OpenLibrary() {
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				String i_path = p_request.getQueryParameter("path");
				if (!pString.isValid(i_path)) {
					return new pHTTPMessage_Response(200, "Error: Missing path parameter");
				}
				File i_folder = new File(i_path);
				String i_fpath = i_folder.getAbsolutePath();

				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				
				if (pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Opening library: ", i_fpath, "...");
				}
				if (i_folder.exists() || i_folder.isDirectory()) {
					synchronized (m_libraries) {
						pNode_MediaLibrary i_node = m_libraries.get(i_folder);
						if (i_node != null) {
							// Already being opened or open
							switch (i_node.getStatus()) {
							case STARTING:
							case RUNNING:
								return returnJSON(p_request, null);
							default:
							}
						}
					}
					
					new pMediaLibraryHTTPViewer(i_folder);
					pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
					String i_libs = i_handler.getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN);
					i_handler.setString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN, pStringList.addToList(i_libs, i_fpath, "|"));

					if (pStaticTraceImpl.isInfoEnabled()) {
						pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Server (", i_session.getUsername(), "): Opening library: ", i_fpath, "... Done.");
					}
					
					return returnJSON(p_request, null);
				}
				return RESPONSE_JSON_404;
			}
		}
		
		private static File m_folder_default = new File(pConfigUtil.getConfFolder(), "archive-file-cache");
	}
	
	private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>(1);
	
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	private pHTTPRequestHandler_FileResponse m_data_handler_file_resources;
}
