package pelbevia.jms.jndi;

import com.pelbevia.tlq.basement.ServerKernel;
import com.pelbevia.tlq.basement.TlqException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * INI 文件解析器类，目前支持对 INI 文件的读取，不支持写入和修改
 */
public class INIParser {

	/**
	 * 核心Map，存储ini文件的数据。 其键为 Section，值为一个Properties数组
	 */
	private HashMap mSections;

	/**
	 * 构造器。传入 INI 文件的路径，解析文件中的section,key,value数据
	 * 
	 * @param aFilename
	 *            - INI文件路径
	 * @param aCharset
	 *            - INI文件编码
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 */
	public INIParser(String aFilename, Charset aCharset) throws FileNotFoundException, IOException {
		// The charset decides how both the plain file and the bytes returned by ServerKernel are
		// decoded.
		initFromFile(new File(aFilename), aCharset);
	}

	/**
	 * 构造器。传入 INI 文件的路径，解析文件中的section,key,value数据
	 * 
	 * @param aFilename
	 *            - INI文件路径
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 */
	public INIParser(String aFilename) throws FileNotFoundException, IOException {
		initFromFile(new File(aFilename), Charset.forName("UTF-8"));
	}

	/**
	 * 构造器。传入 INI 文件的File对象，解析文件中的section,key,value数据
	 * 
	 * @param aFile
	 *            - INI文件的File对象
	 * @param aCharset
	 *            - INI文件编码
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 */
	public INIParser(File aFile, Charset aCharset) throws FileNotFoundException, IOException {
		initFromFile(aFile, aCharset);
	}

	/**
	 * 构造器。传入 INI 文件的File对象，解析文件中的section,key,value数据
	 * 
	 * @param aFile
	 *            - INI文件的File对象
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 */
	public INIParser(File aFile) throws FileNotFoundException, IOException {
		initFromFile(aFile, Charset.forName("UTF-8"));
	}

	/**
	 * 从File对象，构建 INI 文件的内容 .
	 * 
	 * @param aFile
	 *            - INI文件的File对象
	 * @param aCharset
	 *            - INI文件编码
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 */
	private void initFromFile(File aFile, Charset aCharset) throws FileNotFoundException, IOException {
		// 读取加密过的文件
		byte[] bData = null;
		try {
			// When the license is encrypted, the content comes from ServerKernel.ReadJndiConf by
			// absolute path. If that returns null, the plain file is read instead.
			new ServerKernel();
			if (ServerKernel.IsLicenseCrypt() == 1) {
				bData = ServerKernel.ReadJndiConf(aFile.getAbsolutePath());
			}
		} catch (TlqException e) {
			// 将 TlqException 转换成 IOException 抛出
			throw new IOException(e.getMessage());
		}

		FileInputStream fileStream = null;
		InputStreamReader inStream = null;
		ByteArrayInputStream bInputStream = null;
		if (bData != null) {
			// 创建 [字节] 输入流
			bInputStream = new ByteArrayInputStream(bData);
			inStream = new InputStreamReader(bInputStream, aCharset);
		} else {
			// 创建 [文件] 输入流
			fileStream = new FileInputStream(aFile);
			inStream = new InputStreamReader(fileStream, aCharset);
		}
		BufferedReader reader = new BufferedReader(inStream);
		this.mSections = new HashMap();
		String currSection = null;
		String line = null;
		boolean alreadyExist = false;
		boolean lastLineIsSection = false;
		List propsList = null;
		// Every section seen is remembered in mSections, so a name repeated later in the file is
		// appended to, not replaced.
		while ((line = reader.readLine()) != null) {
			String trimmedLine = line.trim();
			// Spaces and tabs are removed everywhere, not only at the ends. For example "my key =
			// a b" gives key "mykey" and value "ab", and section names are stored without spaces
			// too.
			trimmedLine = trimmedLine.replaceAll(" ", "");
			trimmedLine = trimmedLine.replaceAll("\t", "");
			if (trimmedLine.length() == 0 || trimmedLine.startsWith("#") || trimmedLine.startsWith(";")) {
				continue;
			}

			// After the first character, '#' starts a trailing comment, so values cannot contain
			// '#'. ';' is only a comment at the start of a line.
			int pos = trimmedLine.indexOf('#');
			if (pos > 0)
				trimmedLine = trimmedLine.substring(0, pos);

			if (trimmedLine.startsWith("[")) {
				// the line is a Section,likes:[Section]

				if ((trimmedLine.endsWith("]")) && (trimmedLine.indexOf("]") == trimmedLine.length() - 1)) {
					currSection = trimmedLine.substring(1, trimmedLine.length() - 1);
					propsList = (List) mSections.get(currSection);
					if (propsList != null)
						alreadyExist = true;
					else
						alreadyExist = false;

					lastLineIsSection = true;
				} else {
					// the section line is illegal

					// continue to anlayse the next line
					currSection = null;
				}
			} else if (currSection != null) {

				Properties props = null;

				// proccess the 'key=value' info
				StringTokenizer tok = new StringTokenizer(trimmedLine, "=");
				// StringTokenizer merges adjacent '=' and ignores them at the ends. So "a==b" is
				// accepted, while "a=", "=b" and "a=b=c" are skipped, and a value cannot contain
				// '='.
				if (tok.countTokens() != 2) {
					// the line is illegal

					continue;
				}

				// Each header occurrence opens a new Properties only when its first valid key
				// arrives. A header with no valid keys therefore adds nothing, and a new section
				// does not appear in getSections.
				if (lastLineIsSection) {
					// the first 'key=value' after a section line starts a new
					// Properties object
					props = new Properties();
					if (alreadyExist == false) {
						// the section first existed
						propsList = new ArrayList();
						mSections.put(currSection, propsList);
					}

					// insert the 'properties' into the ArrayList
					propsList.add(props);

				} else {
					// the last line the 'key = value' line

					// get the last inserted Properties object
					propsList = (List) mSections.get(currSection);
					// Safe to take the last element: lastLineIsSection is false here only after a
					// key under this section has already created and added a Properties.
					props = (Properties) propsList.get(propsList.size() - 1);
				}
				props.setProperty(tok.nextToken(), tok.nextToken());

				// following 'key=value' lines go into the same Properties object
				lastLineIsSection = false;
			}
		}

		reader.close();
	}

	/**
	 * 返回所有 ini 文件 Section 组成的 Iterator。
	 * 
	 * @return - iterator
	 */
	public Iterator getSections() {
		// Key order comes from a HashMap and is unspecified.
		return mSections.keySet().iterator();
	}

	/**
	 * 根据 Section 名称获得其包含的所有 Properties 对象的 List。每个 Properties 对象中保存的则是该 Section 中定义的
	 * key=value 对。
	 * 
	 * @param aSection
	 *            - Section名称
	 * @return - the List you want to
	 */
	public List getSectionAsPropertiesList(String aSection) {
		// Returns null for an unknown name. The name must be given without spaces or tabs, as
		// stored.
		return (List) mSections.get(aSection);
	}
}
