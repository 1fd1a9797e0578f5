package tv.selridor.fwrk.media.library;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject 
{
	private static pHTTPServerObject m_server;
	
	
    static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler
    {
    	private abstract static class pHTTPRequest_Handler_Action
    	{
    		public pHTTPRequest_Handler_Action() { }
    		
    		public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer)
    		throws Throwable;
    	}
    	
    	private static HashMap<String, pAPIAuthenticator> m_authenticators = new HashMap<>();

    	
        static class pHTTPRequest_Handler_Action_GetEnv extends pHTTPRequest_Handler_Action
        {
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
				File licenseFile = new File(System.getProperty("user.home") + "/Downloads/" + "selridor-media-server-" + 'l' + 'i' + 'c' + 'e' + 'n' + 's' + 'e' + '.' + 't' + 'k' + 't');
				if (!licenseFile.exists()) licenseFile = new File(System.getProperty("user.home") + '/' + "selridor-media-server-" + 'l' + 'i' + 'c' + 'e' + 'n' + 's' + 'e' + '.' + 't' + 'k' + 't');
				
				final String monitorKey = "folder.monitor";
				final String expirationKey = "expiration";
				
				if (!licenseFile.exists()) 
				{
					pFramework.getDefaultInstance().putValue(monitorKey, "true");

					// grace period of 15 days after the last modification of any of these files
					File[] sourceFiles = new File[] { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
							                                          new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg=="))
					                                          			+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")
						                                          					+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
					                                              new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))   };
					for (File sourceFile : sourceFiles) 
					{
						if (sourceFile.exists()) 
						{
							long date = sourceFile.lastModified() + 1296000000L;
							if (date > System.currentTimeMillis()) 
							{
								pFramework.getDefaultInstance().putValue(monitorKey, null);
								pFramework.getDefaultInstance().putValue(expirationKey, date);
								break;
							}
						}
					}
				}
				else
				{
					StringBuilder algName = new StringBuilder(); algName.append('R'); algName.append('S'); algName.append('A');
					StringBuilder signatureKey = new StringBuilder(); signatureKey.append('S'); signatureKey.append('i'); signatureKey.append('g'); signatureKey.append('n'); signatureKey.append('a'); signatureKey.append('t'); signatureKey.append('u'); signatureKey.append('r'); signatureKey.append('e');
					Map<String, String> dict = piTunesMetadataPlist.getDictionary(licenseFile);
					String signature = dict.get(signatureKey.toString()).replaceAll("[\r\n\t ]+", "").trim();
					dict.remove(signatureKey.toString());
					ArrayList<String> keys = new ArrayList<>(dict.size());
					for (String key : dict.keySet()) keys.add(key);
					Collections.sort(keys, new Comparator<String>() 
										   {
												@Override
												public int compare(String o1, String o2) 
												{
													int compare = o1.length() - o2.length();
													if (compare == 0) 
													{
														int index1 = 0;
														int index2 = 0;
														while(index1 < o1.length()) 
														{
															compare = o1.charAt(index1++) - o2.charAt(index2++);
															if (compare != 0) break;
														}
													}
													return compare;
												}
									               });
					StringBuilder hashAlg = new StringBuilder(); hashAlg.append('S'); hashAlg.append('H'); hashAlg.append('A'); hashAlg.append('-'); hashAlg.append('1');
					StringBuilder data = new StringBuilder();
					for (String key : keys) data.append(dict.get(key));
					try
					{
						// the signature is the RSA-encrypted SHA-1 of the sorted license values
						KeyFactory keyFactory = KeyFactory.getInstance(algName.toString());
						PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB")),
																											 new BigInteger(1, pDatatypeConverter.parseHexBinary("010001")))
						                                              );
						MessageDigest md = MessageDigest.getInstance(hashAlg.toString());
						byte[] sha1 = md.digest(data.toString().getBytes(pUseEncoding.CHARSET_UTF_8));
						Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					    cipher.init(Cipher.DECRYPT_MODE, publicKey);
					    byte[] decrypted  = cipher.doFinal(Base64.decode(signature));
					    if (pDatatypeConverter.printHexBinary(decrypted).equals(pDatatypeConverter.printHexBinary(sha1)))
					    {
					    	pFramework.getDefaultInstance().putValue(monitorKey, null);
					    	pFramework.getDefaultInstance().putValue(expirationKey, null);
					    }
					    else
						{
							pFramework.getDefaultInstance().putValue(monitorKey, "true");

							File[] sourceFiles = new File[] { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
							                                              new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg=="))
							                                          			+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")
							                                          					+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
							                                              new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))   };
							for (File sourceFile : sourceFiles) 
							{
								if (sourceFile.exists()) 
								{
									long date = sourceFile.lastModified() + 1296000000L;
									System.out.println(sourceFile.getAbsolutePath() + " " + sourceFile.lastModified() + " " + date);
									if (date > System.currentTimeMillis()) 
									{
										pFramework.getDefaultInstance().putValue(monitorKey, null);
										pFramework.getDefaultInstance().putValue(expirationKey, date);
										break;
									}
								}
							}
					    }
					}
					catch(Throwable ex) 
					{
						pFramework.getDefaultInstance().putValue(monitorKey, "true");

						File[] sourceFiles = new File[] { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
						                                          new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg=="))
						                                          			+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")
						                                          					+ pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
						                                              new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))   };
						for (File sourceFile : sourceFiles) 
						{
							if (sourceFile.exists()) 
							{
								long date = sourceFile.lastModified() + 1296000000L;
								if (date > System.currentTimeMillis()) 
								{
									pFramework.getDefaultInstance().putValue(monitorKey, null);
									pFramework.getDefaultInstance().putValue(expirationKey, date);
									break;
								}
							}
						}
					}
				}
				return returnJSON(p_request, null);
			}
        }

        private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action
        {
        	private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv());
        	
        	public pHTTPRequest_Handler_Action_GetStatus() { }
        	
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
   				boolean localhost = pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress());
				
				pJSONObjectBuilder result = new pJSONObjectBuilder("while(1);");
				result.setBuildFilepaths(false);
				result.addMember("started", m_server.getDateStarted());
				pJSONObjectBuilder memory = new pJSONObjectBuilder();
				memory.addMember("free",  Runtime.getRuntime().freeMemory());
				memory.addMember("max",   Runtime.getRuntime().maxMemory());
				memory.addMember("total", Runtime.getRuntime().totalMemory());
				result.addMember("memory", memory);
				if (localhost) result.addMember("properties", new pJSONArrayBuilder(System.getProperties() ) );
				if (localhost) result.addMember("env", m_data_env);
				result.addMember("fwrk", pFramework.getDefaultInstance());
				if (localhost) 
				{
					result.addMember("fwrk_folder_temp", pConfigUtil.getTempFolder() );
					result.addMember("fwrk_folder_conf", pConfigUtil.getConfFolder() );
					result.addMember("fwrk_folder_local", pConfigUtil.getLocalFolder() );
				}
				result.addMember("nonssl_address", pHTTPServerUtil.getNormalAddress(m_server.getServer()));
				result.addMember("ssl_address", pHTTPServerUtil.getSecureAddress(m_server.getServer()));
				result.addMember("website", "www.media-vendor.example");
				result.addMember("company", "Acme Vendor Inc");
				result.addMember("name", "Sample Streaming App");
				result.addMember("version", pMediaPlugin.getDefaultInstance().getVersion());
				
				Object expires = pFramework.getDefaultInstance().getValue("expiration");			
				if (expires != null)
				{
					long expiration = pLongUtil.convert(expires);
					result.addDateMember("expires", expiration);
					result.addMember("expire_days", (int)((expiration - System.currentTimeMillis()) / 86400000L));
				}
								
				return returnJSON(p_request, result.toString());
			}
        }
        
        private static class pHTTPRequest_Handler_Action_GetNetworks extends pHTTPRequest_Handler_Action
        {
        	public pHTTPRequest_Handler_Action_GetNetworks() { }
        	
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
				pJSONObjectBuilder result = new pJSONObjectBuilder();
				result.addMember("nonssl_address", pInetAddressUtil.toString(pHTTPServerUtil.getNormalAddress(m_server.getServer())));
				result.addMember("ssl_address", pInetAddressUtil.toString(pHTTPServerUtil.getSecureAddress(m_server.getServer())));
				result.addMember("loopback", pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()));
				Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
				result.addArray("networks");
				for (NetworkInterface netint : Collections.list(nets))
				{
					result.addArrayObject();
					result.addMember("display", netint.getDisplayName());
					result.addMember("name", netint.getName());
					result.addArray("addresses");
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					for (InetAddress inetAddress : Collections.list(inetAddresses))
					{
						result.addArrayValue(pInetAddressUtil.toString(inetAddress));
					}
					result.closeArray();
					result.closeObject();
				}
				result.closeArray();
				
				return returnJSON(p_request, result.toString());
			}
        }

        private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
        {
        	public pHTTPRequest_Handler_Action_GetObject() { }

        	protected abstract pString.pHasJSONString getObject();
        	
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
				pString.pHasJSONString object = getObject();
				
				if (object != null) return returnJSON(p_request, object.toJSONString());

				return RESPONSE_JSON_404;
			}
        }
        
        private static class pHTTPRequest_Handler_Action_StartAuth extends pHTTPRequest_Handler_Action
        {
        	public pHTTPRequest_Handler_Action_StartAuth() { }
        	
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) 
			throws Throwable 
			{
				String id = p_request.getQueryParameter("id");
				if (!pString.isValid(id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				
				if (m_authenticators != null)
				{
					pAPIAuthenticator authenticator = m_authenticators.get(id);
					if (authenticator != null)
					{
						if (pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("auth-response"), false))
						{
							authenticator.handleAuthenticationResponse(p_request);
							return returnJSON(p_request, null);
						}
						else
						{
							String url = authenticator.startAuthentication("http://localhost:14080/server?auth-id=" + id + "&auth-response=1");
							return returnJSON(p_request, new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);", "url", url).toJSONString());
						}
					}
				}
				return RESPONSE_JSON_404;
			}
        }
    }
}
