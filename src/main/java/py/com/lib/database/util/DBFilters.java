/*
 * Escapes values for quoted SQL literals, strips SQL comments, and finds or rewrites parameter
 * placeholders in SQL text. Each placeholder scanner first passes the text through
 * removeSQLComments, so markers inside comments are ignored. Each scanner then walks the text
 * while tracking single- and double-quote state, so marker characters inside literals are skipped.
 * translateNamedQuery turns :name, @name and $name markers into "?" and appends the names, in
 * order, to a list the caller passes in, ready for positional binding.
 */
package py.com.lib.database.util;

import java.sql.SQLException;
import java.util.List;

import py.com.lib.database.values.Values;
import py.com.lib.util.log.Debug;
import py.com.lib.util.utilities.Factory;

public final class DBFilters {
	
	/**
	 * Only static methods are used; the private constructor stops instances.
	 */
	private DBFilters(){}
	
	/**
	 * Returns null for null input, otherwise the toString text with backslashes and single quotes
	 * escaped, e.g. a'b becomes a\'b.
	 */
	public static String sqlFilter(Object data) {
		if(data==null) {
			return null;
		}
		String filtered = data.toString();
		// Backslashes must be doubled before quotes are escaped, or the backslash added before
		// each quote would itself be doubled.
		filtered = filtered.replace("\\", "\\\\");
		filtered = filtered.replace("'", "\\'");
		
		return filtered;
	}
	
	// Strips "--" line comments and "/* */" block comments from the SQL text.
	public static String removeSQLComments(Object data) {
		if(data==null) {
			return null;
		}
		String sql = data.toString();
		final int length = sql.length();
		// commentIndex is the start of an open block comment, or -1 when none is open. Every
		// finished comment adds a start and an end index, so commentIndices always has an even
		// size.
		int commentIndex = -1;
		
		final List<Integer> commentIndices = Factory.getLinkedList();
		for (int index = 0; index < length; index++) {
			if (commentIndex < 0 && sql.charAt(index) == '-') {
				int nextCharIndex = index + 1;
                if (nextCharIndex < length && sql.charAt(nextCharIndex) == '-') {
                    int newIndex = index;
                    for (int i = nextCharIndex + 1; i < length; i++) {
                        if (sql.charAt(i) == '\n') {
                        	
                        	// The end is the newline's index, so the newline itself survives and
                        	// the lines on either side stay apart.
                        	commentIndices.add(index);
                        	commentIndices.add(i);
                            newIndex = i;
                            break;
                        }
                    }
                    // No newline followed, so the line comment runs to the end of the text.
                    if (newIndex == index) {
                    	commentIndices.add(index);
                    	commentIndices.add(length);
                        newIndex = length;
                    }
                    index = newIndex;
                }
			} else if (commentIndex < 0 && sql.charAt(index) == '/') {
                int nextCharIndex = index + 1;
                if (nextCharIndex < length && sql.charAt(nextCharIndex) == '*') {
                    commentIndex = index++;
                }
            } else if (commentIndex >= 0 && sql.charAt(index) == '*') {
                int nextCharIndex = index + 1;
                if (nextCharIndex < length && sql.charAt(nextCharIndex) == '/') {
                	commentIndices.add(commentIndex);
                	commentIndices.add(index + 2);
                	index++;
                    commentIndex = -1;
                }
            }
        }
		
		if(!commentIndices.isEmpty()) {
			StringBuilder sb=new StringBuilder();
			int commentIndicesSize= commentIndices.size();
			Integer[] indicesArray = commentIndices.toArray(new Integer[commentIndicesSize]);
			if(commentIndicesSize%2==0) {
				// Copies the text between comments. Each begin is the previous end, and each end
				// is the next start. For "a -- x\nb" the pairs are [2,6], so "a " is copied here
				// and "\nb" by the tail step, giving "a \nb".
				for (int i = 0; i < commentIndicesSize; i=i+2) {
					final int beginIndex;
					if(i==0) {
						beginIndex=0;
					}else {
						beginIndex=indicesArray[i-1];
					}
					final int endIndex=indicesArray[i];
					
					if(endIndex>beginIndex) {
						sb.append(sql.substring(beginIndex, endIndex));
					}
				}
				// The last stored index is the end of the last comment, and everything after it is
				// copied.
				final int lastIndex=indicesArray[commentIndicesSize-1];
				if(length>lastIndex) {
					sb.append(sql.substring(lastIndex, length));
				}
				
				sql=sb.toString();
			}
			
		}
		return sql;
	}
	
	/**
	 * Returns true at the first :, @ or $ outside quotes that is followed by a word character.
	 * "id=:id" gives true and "':id'" gives false.
	 */
	public static boolean isNamedQuery(String sql) {
		sql=removeSQLComments(sql);
		
		boolean betweenSingleQuotes = false;
		boolean betweenDoubleQuotes = false;
		
		for(int i=0;i<sql.length();i++) {
			// Find escape signs.
			
			if(sql.charAt(i)=='\\') {
				// Skips the escaped character, so a \' as written by sqlFilter does not toggle the
				// quote state.
				i++;
			}else {
				// Find single quotes.
				if(sql.charAt(i)=='\'' && !betweenDoubleQuotes) {
					betweenSingleQuotes=!betweenSingleQuotes;
				}
				
				// Find double quotes.
				if(sql.charAt(i)=='"' && !betweenSingleQuotes) {
					betweenDoubleQuotes = !betweenDoubleQuotes;
				}
				
				// Get the possible parameter index.
				if(!betweenSingleQuotes && !betweenDoubleQuotes) {
					if(sql.charAt(i)==':' 
							|| sql.charAt(i)=='@' 
							|| sql.charAt(i)=='$') {
						
						// (?s) lets ".*" match across newlines, so only the marker and at least
						// one word character after it decide the match.
						String namedRegex = "(?s)^(?:\\:|@|\\$)\\w+.*";
						if(sql.substring(i).matches(namedRegex)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Same scan as isNamedQuery, but it looks for '?' followed by at least one digit. A bare "?"
	 * alone gives false.
	 */
	public static boolean isNumberedQuery(String sql) {
		sql=removeSQLComments(sql);
		
		boolean betweenSingleQuotes = false;
		boolean betweenDoubleQuotes = false;
		
		for(int i=0;i<sql.length();i++) {
			// Find escape signs.
			
			if(sql.charAt(i)=='\\') {
				i++;
			}else {
				// Find single quotes.
				if(sql.charAt(i)=='\'' && !betweenDoubleQuotes) {
					betweenSingleQuotes=!betweenSingleQuotes;
				}
				
				// Find double quotes.
				if(sql.charAt(i)=='"' && !betweenSingleQuotes) {
					betweenDoubleQuotes = !betweenDoubleQuotes;
				}
				
				// Get the possible parameter index.
				if(!betweenSingleQuotes && !betweenDoubleQuotes) {
					if(sql.charAt(i)=='?') {
						String numberedRegex = "(?s)^\\?\\d+.*";
						if(sql.substring(i).matches(numberedRegex)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the number after each ?N outside quotes, in order of appearance and keeping
	 * duplicates: "a=?2 or b=?1 or c=?2" gives [2,1,2]. If the digits exceed the int range,
	 * Integer.valueOf throws NumberFormatException.
	 */
	public static Integer[] getParameterIndices(String sql) {
		final List<Integer> parameterIndices=Factory.getLinkedList();
		
		sql=removeSQLComments(sql);
		
		boolean betweenSingleQuotes = false;
		boolean betweenDoubleQuotes = false;
		
		for(int i=0;i<sql.length();i++) {
			// Find escape signs.
			
			if(sql.charAt(i)=='\\') {
				i++;
			}else {
				// Find single quotes.
				if(sql.charAt(i)=='\'' && !betweenDoubleQuotes) {
					betweenSingleQuotes=!betweenSingleQuotes;
				}
				
				// Find double quotes.
				if(sql.charAt(i)=='"' && !betweenSingleQuotes) {
					betweenDoubleQuotes = !betweenDoubleQuotes;
				}
				
				// Get the possible parameter index.
				if(!betweenSingleQuotes && !betweenDoubleQuotes) {
					if(sql.charAt(i)=='?') {
						String numberedRegex = "(?s)^\\?\\d+.*";
						if(sql.substring(i).matches(numberedRegex)) {
							int finalIndex=-1;
							// finalIndex is the first non-digit after the '?', or the text length
							// when the digits run to the end.
							for(int j=i+1;j<sql.length();j++) {
								if(!String.valueOf(sql.charAt(j)).matches("\\d")) {
									finalIndex=j;
									break;
								}
							}
							
							if(finalIndex==-1) {
								finalIndex=sql.length();
							}
							
							String numberString=sql.substring(i+1, finalIndex);
							parameterIndices.add(Integer.valueOf(numberString));
						}
					}
				}
			}
		}
		
		return parameterIndices.toArray(new Integer[parameterIndices.size()]);
	}
	
	/**
	 * Throws SQLException when a marker outside quotes has no word character after it.
	 */
	public static String translateNamedQuery(String sql, List<String> parameterNames) throws SQLException {
		String translatedSQL = removeSQLComments(sql);
		List<Integer> jumpIndices=Factory.getArrayList();
		
		boolean betweenSingleQuotes = false;
		boolean betweenDoubleQuotes = false;
		
		for(int i=0;i<translatedSQL.length();i++) {
			// Find escape signs.
			
			if(translatedSQL.charAt(i)=='\\') {
				i++;
			}else {
				// Find single quotes.
				if(translatedSQL.charAt(i)=='\'' && !betweenDoubleQuotes) {
					betweenSingleQuotes=!betweenSingleQuotes;
				}
				
				// Find double quotes.
				if(translatedSQL.charAt(i)=='"' && !betweenSingleQuotes) {
					betweenDoubleQuotes = !betweenDoubleQuotes;
				}
				
				// Get the possible parameter index.
				if(!betweenSingleQuotes && !betweenDoubleQuotes) {
					if(translatedSQL.charAt(i)==':' 
							|| translatedSQL.charAt(i)=='@' 
							|| translatedSQL.charAt(i)=='$') {
						
						String namedRegex = "(?s)^(?:\\:|@|\\$)\\w+.*";
						if(!translatedSQL.substring(i).matches(namedRegex)) {
							throw new SQLException("Malformed Named Statement:\n"+translatedSQL);
						}
						
						// jumpIndices holds 0, then the start and end of each marker, giving [0,
						// s1, e1, s2, e2, ...].
						if(jumpIndices.isEmpty()) {
							jumpIndices.add(0);
							jumpIndices.add(i);
						}else {
							jumpIndices.add(i);
						}
						
						StringBuilder parameterName=new StringBuilder();
						// This advances the shared loop index past the name, so the outer loop
						// resumes after it.
						for(i=i+1;i<translatedSQL.length();i++) {
							if(String.valueOf(translatedSQL.charAt(i)).matches("\\w")) {
								parameterName.append(translatedSQL.charAt(i));
							}else {
								break;
							}
						}
						parameterNames.add(parameterName.toString());
						jumpIndices.add(i);
					}
				}
			}
		}
		
		StringBuilder newSql=new StringBuilder();
		if(jumpIndices.isEmpty()) {
			return translatedSQL;
		}else {
			// The pairs (0,s1), (e1,s2), and so on through (en, length) are copied, with "?"
			// between them. For "a=:x and b=@y" the list is [0,2,4,11,13], which gives "a=? and
			// b=?" and the names [x, y].
			for(int i=0;i<jumpIndices.size();i=i+2) {
				int indiceInicial=jumpIndices.get(i);
				int indiceFinal=translatedSQL.length();
				if(i+1<jumpIndices.size()) {
					indiceFinal=jumpIndices.get(i+1);
				}
				if(i>0) {
					newSql.append("?");
				}
				newSql.append(translatedSQL.substring(indiceInicial, indiceFinal));
			}
		}
		// Only rewritten text is logged. Text without markers was already returned unchanged.
		Debug.append(Values.Constants.DATABASE_CONTEXT, newSql);
		return newSql.toString();
	}
}
