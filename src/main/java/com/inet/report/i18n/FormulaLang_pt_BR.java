/*
 * Spells a number out in Brazilian Portuguese for the toWords formula function. The integer part
 * is rounded and read in groups of three digits from the most significant, with each group's
 * hundreds, tens, units and scale word looked up in the static wordTable. The fraction is then
 * appended either digit by digit after "vírgula" or as a ratio such as "e 5 / 10", and the first
 * number word is capitalised.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Class providing formula functions.
 */
public class FormulaLang_pt_BR extends FormulaLang
{

    /**
     * With decimalPoint 0 the value is rounded to a whole number; otherwise the integer part is
     * truncated and the fraction is rounded to decimalPoint places. For example 12.5 with one
     * place gives "Doze vírgula cinco" when decimalInWords is true and "Doze e 5 / 10" when it is
     * false. Any exception makes the result "Error".
     */
    @Override
    public String toWords( Number numberAsReturnedByDataBase, int decimalPoint, boolean decimalInWords )
    {
        try
        {
            double number = numberAsReturnedByDataBase.doubleValue();

            StringBuilder builder;
            String sNumber;
            // Holds one 'x' per decimal place. It stays that way when the value has no fraction or
            // when rounding carries into the integer part, and the words branch then writes no
            // fraction.
            String decimal = "x";
            StringBuilder sDecimal = new StringBuilder( "10" );
            String gap = wordTable.get( "gap" );
            double divFactor = 10d;

            if( decimalPoint == 0 )
            {
                sNumber = Long.toString( Math.abs( Math.round( number ) ) );
            }
            else
            {
                for( int i = 1; i < decimalPoint; i++ )
                {
                    sDecimal.append( "0" );
                    decimal += "x";
                    divFactor *= 10;
                }

                long longpart = Math.abs( (long)number );
                double decpart = Math.abs( number ) - longpart;

                if( decpart > 0 )
                {
                    double roundedDec = Math.round( decpart * divFactor );
                    // A fraction that rounds up to a whole unit carries into the integer: 1.996
                    // with two places gives round(99.6) = 100, and 100 / 100 >= 1, so the number
                    // is read as two.
                    if( roundedDec / divFactor >= 1 )
                    {
                        longpart++;
                    }
                    else
                    {
                        decimal = Integer.toString( (int)roundedDec );
                        // Leading zeros are restored only for digit-by-digit reading: 3.05 with
                        // two places yields "5", which is padded to "05" and read "zero cinco",
                        // while the ratio form keeps "5 / 100".
                        while( decimalInWords && decimal.length() < decimalPoint )
                        {
                            decimal = "0" + decimal;
                        }
                    }
                }
                sNumber = Long.toString( longpart );
            }
            builder = new StringBuilder();
            if( number < 0.0d )
            {
               builder.append( wordTable.get( "minus" )+" ");
            }
            if( sNumber.equals( "0" ) )
            {
                builder.append(wordTable.get("0")+gap);
            }
            else
            {
                // For "1234567" the length 7 gives mod2 2 and rest 1, so the first group is the
                // single digit "1" with i = 2 full groups after it.
                int len2 = sNumber.length();
                int mod2 = len2 / 3;
                int rest = len2 % 3;
                String orthographyFactor=wordTable.get("bind");
                String append=gap;
                String orthograhyVar;

                for( int i = mod2; i >= 0; i-- )
                {
                    String factor = "";

                    // A length that is a multiple of three has no short leading group, so i drops
                    // by one and a full group is read; "123456" starts with i = 1 and part "123".
                    if( rest == 0 )
                    {
                        i--;
                        rest = 3;
                    }
                    String part = sNumber.substring( len2 - 3 * i - rest, len2 - 3 * i );
                    if( i > 0 )
                    {
                        StringBuilder factorBuffer = new StringBuilder( "1000" );
                        for( int j = 1; j < i; j++ )
                        {
                            factorBuffer.append( "000" );
                        }
                        String v = factorBuffer.toString();
                        // From millions up, the plural key with "X" is used when the group is
                        // above one, as in "dois milhões"; thousands always read "mil". The factor
                        // ends with a comma and a gap.
                        if( i > 1 && Integer.parseInt( part ) > 1 )
                        {
                            v += "X";
                        }
                        orthograhyVar=wordTable.get("bind");
                        factor = wordTable.get( v ) + orthograhyVar + append;

                    }

                    // An all-zero group writes nothing, not even its scale word, so 1000000 reads
                    // "um milhão" with no "mil".
                    if( Integer.parseInt( part ) != 0 )
                    {
                        for( int x = rest; x > 0; x-- )
                        {
                            String num = part.substring( rest - x, rest - x + 1 );
                            if( x > 2 )
                            {
                                if(!num.equals( "0" )){

                                orthograhyVar="";
                                String factor100 = wordTable.get("100");

                                // Exactly 100 reads "cem", and 2, 3 and 5 use their own table
                                // words. A 1 followed by other digits gives "cento". Any other
                                // digit joins the digit word, "cento" and "s", so 4 gives
                                // "quatrocentos".
                                if (part.equals("100")){
                                    factor100="cem";
                                }
                               else if( num.equals( "2" ) ||  num.equals("3")|| num.equals("5"))
                                {
                                    factor100 = wordTable.get(num + "00");
                                }
                                else{
                                if (num.equals("1")){
                                    orthograhyVar="";
                                }
                                else{
                                orthograhyVar="s";
                                builder.append( wordTable.get(num ));
                                   }
                                }
                                builder.append( factor100+orthograhyVar);

                            }
                            }
                            else
                            {
                                // "e" goes before a tens or units word only when a number word
                                // precedes it, not after a lone "menos" or a group's trailing
                                // comma. This gives "duzentos e trinta" but "mil, trinta".
                                if(!num.equals( "0" ) && builder.length() > 0&& !builder.toString().trim().equals(wordTable.get("minus") )&&!builder.toString().trim().endsWith(wordTable.get("bind")))
                                {
                                    builder.append( gap+wordTable.get( "and" )+gap );
                                }

                                // A tens digit 1 reads the last two digits as one teen word, and
                                // the break skips the units digit.
                                if( x == 2 && num.equals( "1" ) )
                                {
                                    String dig = part.substring( rest - x );
                                    builder.append( wordTable.get( dig) );

                                    break;
                                }
                                // 50 is the char code of '2', so tens digits 2 to 9 become the
                                // keys "20" to "90".
                                if(x==2&&num.charAt(0)>=50){
                                    num+="0";
                                }
                                if( !num.equals( "0" ) )
                                {
                                    builder.append( wordTable.get( num ) );
                                }
                            }

                        }
                        builder.append( gap+factor );

                        rest = 3;

                    }
                }
            }
            // A number ending in a zero group, such as 2000, leaves "dois mil, ". Deleting the
            // character before the final gap removes the comma, and trim then gives "dois mil".
            if( builder.toString().trim().endsWith( wordTable.get("bind") ) )
            {
                //Remove the trailing bind
                builder.delete( builder.length() -2 , builder.length() -1  );
            }

            if( decimalPoint != 0 )
            {
                if( decimalInWords )
                {
                    if( decimal.contains( "x" ) == false )
                    {
                        builder.append( "vírgula" );
                        for( int d = 0; d < decimal.length(); d++ )
                        {
                            builder.append( gap ).append(
                                    wordTable.get( decimal.substring( d, d + 1 ) ) );
                        }
                    }
                }
                else
                {
                    builder.append( wordTable.get( "and" )+" " + decimal + " / " + sDecimal );
                }
            }
            // The capital goes on the first number word, so after "menos " (six characters) a
            // negative value reads "menos Dois".
            int i = builder.indexOf( wordTable.get( "minus" ) ) == -1 ? 0
                    : wordTable.get( "minus" ).length() + 1;
            //Change first letter to uppercase.
            char[] ca = {builder.charAt( i )};
            builder.setCharAt( i, new String( ca ).toUpperCase().toCharArray()[0] );

            return builder.toString().trim();
        }
        catch( Throwable th  )
        {
            // Any throwable, including a NullPointerException from a null number, returns this
            // fixed text.
            return "Error";
        }
    }

    /**
     * Keys are digits, tens, the irregular hundreds 100, 200, 300 and 500, and scale words written
     * as "1" plus zeros with an "X" suffix for plurals. It also holds the control words minus,
     * and, gap and bind. Other hundreds are composed inside toWords.
     */
    final private static HashMap<String, String> wordTable =
            new HashMap<String, String>();
    static
    {
        wordTable.put( "minus", "menos" );
        wordTable.put( "and", "e" );
        wordTable.put( "gap", " " );
        wordTable.put("bind",",");
        wordTable.put( "0", "zero" );
        wordTable.put( "1", "um" );
        wordTable.put( "2", "dois" );
        wordTable.put( "3", "três");
        wordTable.put( "4", "quatro" );
        wordTable.put( "5", "cinco" );
        wordTable.put( "6", "seis" );
        wordTable.put( "7", "sete" );
        wordTable.put( "8", "oito" );
        wordTable.put( "9", "nove" );

        wordTable.put( "10", "dez" );
        wordTable.put( "11", "onze" );
        wordTable.put( "12", "doze" );
        wordTable.put( "13", "treze" );
        wordTable.put( "14", "catorze" );
        wordTable.put( "15", "quinze" );
        wordTable.put( "16", "dezesseis" );
        wordTable.put( "17", "dezessete" );
        wordTable.put( "18", "dezoito" );
        wordTable.put( "19", "dezenove" );

        wordTable.put( "20", "vinte" );
        wordTable.put( "30", "trinta" );
        wordTable.put( "40", "quarenta" );
        wordTable.put( "50", "cinqüenta" );
        wordTable.put( "60", "sessenta" );
        wordTable.put( "70", "setenta" );
        wordTable.put( "80", "oitenta" );
        wordTable.put( "90", "noventa" );

        wordTable.put( "100", "cento" );
        wordTable.put( "200", "duzentos" );
        wordTable.put( "300", "trezentos" );
        wordTable.put( "500", "quinhentos" );

        wordTable.put( "1000", "mil" );
        wordTable.put( "1000000", "milhão" );
        wordTable.put( "1000000X", "milhões" );

        wordTable.put( "1000000000", "bilhão" );
        wordTable.put( "1000000000X", "bilhões" );

        wordTable.put( "1000000000000", "trilhão" );
        wordTable.put( "1000000000000X", "trilhões" );

        wordTable.put( "1000000000000000", "quadrilhão" );
        wordTable.put( "1000000000000000X", "quadrilhões" );

    }

}
