/*
 * Turns a SimpleDateFormat pattern into an ordered list of PatternPart objects, each holding
 * either a run of one repeated pattern letter or a run of literal text, plus an integer type code.
 * parsePattern first splits the pattern into raw parts typed by letterType, with 1020 for literal
 * text. A second pass then recodes the supported letter runs into codes from 1001 to 1019 by their
 * length and drops runs of the other letters. The date cell classes take the result as their date
 * or time parts.
 */
package com.inet.report.renderer.od.ods;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses SimpleDateFormat and create a List of PatternPart
 *
 */
class DateFormatParser {
    /**
     * One pattern run: its type code, which comes first from letterType and is later recoded by
     * parsePattern through setType, and the characters collected so far.
     */
    static class PatternPart {
        private int type;

        private StringBuilder chars = new StringBuilder();

        PatternPart( int type, String text ) {
            super();
            this.type = type;
            if( text != null ) {
                chars.append( text );
            }
        }

        PatternPart( int type ) {
            this( type, null );
        }

        int getType() {
            return type;
        }

        void setType( int type ) {
            this.type = type;
        }

        String getText() {
            if( chars != null ) {
                return chars.toString();
            }
            return null;
        }

        int getSize() {
            return chars.length();
        }

        void appendChar( char c ) {
            chars.append( c );
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Equality and hash use the text content, not the StringBuilder identity, so two parts
            // with the same characters and type match; this lets List.equals compare part lists in
            // the date cells.
            result = prime * result + ((chars == null) ? 0 : chars.toString().hashCode());
            result = prime * result + type;
            return result;
        }

        @Override
        public boolean equals( Object obj ) {
            if( this == obj ) {
                return true;
            }
            if( obj == null ) {
                return false;
            }
            if( getClass() != obj.getClass() ) {
                return false;
            }
            PatternPart other = (PatternPart)obj;
            if( chars == null ) {
                if( other.chars != null ) {
                    return false;
                }
            } else if( other.chars == null ) {
                if( chars != null ) {
                    return false;
                }
            } else if( !chars.toString().equals( other.chars.toString() ) ) {
                return false;
            }
            if( type != other.type ) {
                return false;
            }
            return true;
        }
    }

    /**
     * Maps a SimpleDateFormat pattern letter to the small code listed below; any other character,
     * including quotes, spaces and punctuation, gives -1 and so ends up in literal text.
     */
    private static int letterType( char charakter ) {
        // letterTypes:
        // 0: eq AD
        // 1: eq year
        // 2: eq month
        // 3: eq day
        // 4: eq hour [1-24]
        // 5: eq hour [0-23]
        // 6: eq minute
        // 7: eq second
        // 8: eq ms
        // 9: eq day name in week
        // 10: eq day number within year
        // 11: eq Day number of week in month
        // 12: eq week in year
        // 13: eq week number of month
        // 14: eq AM or PM
        // 15: eq hour [0-11]
        // 16: eq hour [1-12]
        // 17: eq z
        switch( charakter ) {
            case 'G':
                return 0;
            case 'y':
                return 1;
            case 'M':
                return 2;
            case 'd':
                return 3;
            case 'k':
                return 4;
            case 'H':
                return 5;
            case 'm':
                return 6;
            case 's':
                return 7;
            case 'S':
                return 8;
            case 'E':
                return 9;
            case 'D':
                return 10;
            case 'F':
                return 11;
            case 'w':
                return 12;
            case 'W':
                return 13;
            case 'a':
                return 14;
            case 'K':
                return 15;
            case 'h':
                return 16;
            case 'z':
                return 17;
        }
        return -1;
    }

    static List<PatternPart> parsePattern( SimpleDateFormat sdf ) {
        String pattern = sdf.toPattern();
        int lastCharType = 0;
        char lastChar = 0;
        boolean quotedText = false;
        List<PatternPart> abstractPattern = new ArrayList<>();
        PatternPart part = null;
        // Example: "dd.MM.yy" splits into dd, ., MM, ., yy with raw types 3, 1020, 2, 1020, 1, and
        // the filter below turns them into 1009, 1020, 1013, 1020, 1016.
        for( int i = 0; i < pattern.length(); i++ ) {
            char currentChar = pattern.charAt( i );
            // A character that differs from the previous one closes the current part, so each run
            // of one repeated character becomes its own part, and even literal text such as ", "
            // splits into two parts. Inside quotes nothing is closed, and because lastChar starts
            // at 0 the first character never closes an empty part.
            if( ((lastChar != 0) && (currentChar != lastChar) && !quotedText) ) {
                abstractPattern.add( part );
                part = null;
            }
            // The quote is toggled before letterType is checked, so both the opening and the
            // closing quote land in the literal part: quoted text "'de'" becomes one 1020 part
            // that includes its quotes.
            if( currentChar == '\'' ) {
                quotedText = !quotedText;
            }
            lastCharType = letterType( currentChar );
            if( (!quotedText) && (lastCharType >= 0) ) {
                if( part == null ) {
                    part = new PatternPart( lastCharType );
                }
                part.appendChar( currentChar );
            } else {
                if( part == null ) {
                    part = new PatternPart( 1020 );
                }
                switch( currentChar ) {
                    // A narrow no-break space in a locale pattern is written as a plain space;
                    // lastChar is set after the swap, so the next comparison sees a space.
                    case '\u202f':
                        currentChar = ' ';
                        break;
                }
                part.appendChar( currentChar );
            }
            lastChar = currentChar;
        }
        // Closes the part still open when the loop ends.
        abstractPattern.add( part );

        List<PatternPart> filteredPattern = new ArrayList<>();
        for( PatternPart patternPart : abstractPattern ) {
            int type = patternPart.getType();
            int size = patternPart.getSize();
            // Letter runs are recoded by length. For example, y of size 2 gives 1016 and any other
            // size gives 1017; M of size 1, 2, 3 and more gives 1012 to 1015; H and h share 1001
            // and 1002. Types with no case here, from the letters k, S, D, F, w, W, K and z, are
            // left out of the result.
            switch( type ) {
                case 1020:
                    filteredPattern.add( patternPart );
                    break;
                case 0: // G
                    // G runs of four or more letters get 1019, and shorter ones get 1018.
                    if( size >= 4 ) {
                        patternPart.setType( 1019 );
                    } else {
                        patternPart.setType( 1018 );
                    }
                    filteredPattern.add( patternPart );
                    break;
                case 1: // y
                    if( size != 2 ) {
                        patternPart.setType( 1017 );
                    } else {
                        patternPart.setType( 1016 );
                    }
                    filteredPattern.add( patternPart );
                    break;
                case 2: // M
                    if( size > 3 ) {
                        patternPart.setType( 1015 );
                    } else if( size == 3 ) {
                        patternPart.setType( 1014 );
                    } else if( size == 2 ) {
                        patternPart.setType( 1013 );
                    } else if( size == 1 ) {
                        patternPart.setType( 1012 );
                    }
                    filteredPattern.add( patternPart );
                    break;
                case 3: // d
                    if( size > 1 ) {
                        patternPart.setType( 1009 );
                    } else {
                        patternPart.setType( 1008 );
                    }
                    filteredPattern.add( patternPart );
                    break;
                case 5: // H
                case 16: // h
                    if( size > 1 ) {
                        patternPart.setType( 1002 );
                    } else {
                        patternPart.setType( 1001 );
                    }
                    filteredPattern.add( patternPart );
                    break;
                case 6: // m
                    if( size > 1 ) {
                        patternPart.setType( 1004 );
                    } else {
                        patternPart.setType( 1003 );
                    }
                    filteredPattern.add( patternPart );
                    break;
                case 7: // s
                    if( size > 1 ) {
                        patternPart.setType( 1006 );
                    } else {
                        patternPart.setType( 1005 );
                    }
                    filteredPattern.add( patternPart );
                    break;
                case 9: // E
                    // E runs of three or more letters get 1011, and runs of one or two get 1010.
                    if( size > 2 ) {
                        patternPart.setType( 1011 );
                    } else {
                        patternPart.setType( 1010 );
                    }
                    filteredPattern.add( patternPart );
                    break;
                case 14: // a
                    patternPart.setType( 1007 );
                    filteredPattern.add( patternPart );
                    break;
            }
        }
        return filteredPattern;
    }
}
