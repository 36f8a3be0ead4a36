/*
 * Manages the HTTPS keystore settings, letting a user-supplied keystore and password replace the
 * defaults packaged on the classpath. saveUserSslSettings checks an uploaded keystore, copies it
 * into the work base's var folder and writes a server.properties next to it. At startup the nested
 * factory gives Spring either that user file or the classpath default as the sslserver property
 * source. loadUserSslSettings reads the same user file with its keystore path resolved.
 */
package com.sydalor.sps.web.mvc;

import com.sydalor.sps.SPS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.DefaultPropertySourceFactory;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.web.multipart.MultipartFile;

@Configuration(proxyBeanMethods = false)
//Use user's file if it exists, otherwise use default in Jar
@PropertySource(name = "sslserver", value = SslServerConfig.CONFIG_FILE, factory = SslServerConfig.SslPropertySourceFactory.class)
@Order(0)
public class SslServerConfig {

	private static final Logger log = LoggerFactory.getLogger(SslServerConfig.class);
	public final static String CONFIG_FILE = "server.properties";
	
	/**
	 * Throws SecurityException wrapping the cause when the keystore cannot be loaded with the
	 * password, before anything is written; later write failures are only logged.
	 */
	public static void saveUserSslSettings(MultipartFile file, String password) {
		//Verify the uploaded keystore with the given password
		InputStream inputStream = null;		
		try {
			inputStream = file.getInputStream();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(inputStream, password.toCharArray());
			log.info("Verify https certificate ok: " + file.getOriginalFilename());
		} 
		catch (Exception e) {
			log.error("Failed to verify https certificate: " + file.getOriginalFilename());
			throw new SecurityException(e);
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} 
			catch (Exception e) {}
		}
		
		String extension = FilenameUtils.getExtension(file.getOriginalFilename());
		// The extension picks both the store type and the copied file's name: server.jks gives
		// type jks and https.jks, while anything else, such as cert.p12, gives pkcs12 and
		// https.p12.
		String type = "jks".equalsIgnoreCase(extension)? "jks": "pkcs12";
		Properties props = new Properties();
		props.setProperty("server.ssl.key-store-type", type);
		// The work.base placeholder is stored literally and is expanded from system properties
		// when the file is read back.
		props.setProperty("server.ssl.key-store", "${work.base}/var/https." + extension);
		props.setProperty("server.ssl.key-store-password", password);
		
		File userFile = new File(SPS.getWorkBase(), "var/" + CONFIG_FILE);
		OutputStream output = null;
        try {
            output = new FileOutputStream(userFile);
            // Startup uses this file only when the keystore it names exists, as checked in
            // SslPropertySourceFactory.
            props.store(output, "Ssl settings for SPS web, please do not modify");
            file.transferTo(new File(SPS.getWorkBase(), "var/https." + extension));
        } 
        catch (IOException e) {
        	log.error("Failed to save " + CONFIG_FILE, e);
        }
        finally {
            try {
            	if (output != null) {
                    output.close();
                }
			} 
            catch (Exception e) {}
        }
	}
	
	/**
	 * Returns empty properties when the user file does not exist; read errors are logged and
	 * whatever was loaded is returned. Otherwise the keystore path has its ${...} placeholders
	 * replaced from system properties and is normalized.
	 */
	public static Properties loadUserSslSettings() {
		Properties props = new Properties();
		FileInputStream input = null;
        try {
        	File userFile = new File(SPS.getWorkBase(), "var/" + CONFIG_FILE);
        	if (userFile.exists()) {
        		input = new FileInputStream(userFile);
            	props.load(input);
            	//SSL file
            	String filekey = "server.ssl.key-store";
            	String certfile = props.getProperty(filekey);
				certfile = StrSubstitutor.replace(certfile, System.getProperties());
				certfile = FilenameUtils.normalize(certfile);
				props.setProperty(filekey, certfile);
        	}
        }
        catch (IOException e) {
        	log.error("Failed to load " + CONFIG_FILE, e);
        }
        finally {
            try {
            	if (input != null) {
                	input.close();
            	}
            }
            catch (Exception e1) {}
        }
        return props;
	}
	
	/**
	 * Only the sslserver source for server.properties is redirected; any other property source is
	 * built by the default factory. The user file is used only when the keystore it names also
	 * exists after placeholder substitution; otherwise the server.properties bundled on the
	 * classpath is used.
	 */
	public static class SslPropertySourceFactory extends DefaultPropertySourceFactory implements PropertySourceFactory {
        @Override
        public org.springframework.core.env.PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
        	if (!"sslserver".equals(name) || !CONFIG_FILE.equals(resource.getResource().getFilename())) {
        		return super.createPropertySource(name, resource);
        	}
        	
        	File userFile = new File(SPS.getWorkBase(), "var/" + CONFIG_FILE);
        	if (userFile.exists()) {
        		ResourcePropertySource propertySource = new ResourcePropertySource(new FileSystemResource(userFile));
        		String certfile = (String)propertySource.getProperty("server.ssl.key-store");
        		certfile = StrSubstitutor.replace(certfile, System.getProperties());
        		File file = new File(certfile);
        		if (file.exists()) {
        			log.info("Load user ssl server settings file: " + userFile.getPath());
        			return propertySource;
        		}
        	}
        	
        	return new ResourcePropertySource(new ClassPathResource(CONFIG_FILE, SPS.class.getClassLoader()));
        }
    }
}
