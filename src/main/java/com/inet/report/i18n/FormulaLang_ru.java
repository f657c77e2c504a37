/*
 * Spells a number out in Russian for the toWords formula function. The rounded integer part is
 * read in groups of three digits from the most significant, using words from the static wordTable.
 * Each group's scale word takes one of three forms, chosen from its last two digits, and the
 * thousands group uses the feminine "одна" and "две". The fraction follows either as spoken digits
 * after "целая" or "целых" or as a ratio. A positive result is capitalised, and any exception
 * returns "Error ToWords_ru".
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * This class implements the language string for Russian formula functions, like ToWords();
 */
public class FormulaLang_ru extends FormulaLang{
    /**
     * With decimalPoint 0 the value is rounded to a whole number; otherwise the integer part is
     * truncated and the fraction is rounded, carrying into the integer when it reaches a whole
     * unit. For example 2345 gives "Две тысячи триста сорок пять" and 5000000 gives "Пять
     * миллионов".
     */
    @Override
    public String toWords( Number numberAsReturnedByDataBase, int decimalPoint, boolean decimalInWords )
    {
        try
        {
            String dbKey="";
            double number = numberAsReturnedByDataBase.doubleValue();
            StringBuilder builder;
            String sNumber;
            // Holds one 'x' per decimal place, which remains when no fraction is written; the
            // words branch then skips the fraction.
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
                    if( roundedDec / divFactor >= 1 )
                    {
                        longpart++;
                    }
                    else
                    {
                        decimal = Integer.toString( (int)roundedDec );
                        // Zeros are padded only for spoken digits: 2.05 with two places turns "5"
                        // into "05", which is read "ноль пять".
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
                // The minus word has no trailing space; each later part adds a gap only when the
                // builder is already non-empty.
                builder.append( wordTable.get( "minus" ) );
            }
            if( sNumber.equals( "0" ) )
            {
                if (!builder.isEmpty()){
                    builder.append(gap);
                }
                builder.append(wordTable.get("0"));
            }

            else
            {
                int len2 = sNumber.length();
                int mod2 = len2 / 3;
                // For "2345" the length 4 gives mod2 1 and rest 1, so the first group is "2" with
                // i = 1 group after it. A length divisible by three drops i by one and reads a
                // full group.
                int rest = len2 % 3;

                for( int i = mod2; i >= 0; i-- )
                {
                    String factor = "";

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
                        // The scale form follows the group's last two digits. Ending in 1 but not
                        // 11 keeps the base word ("миллион"), ending in 2–4 but not 12–14 adds
                        // "_2" ("миллиона"), and anything else adds "_2M" ("миллионов"). So part
                        // "3" at i = 2 gives "миллиона" and part "12" gives "миллионов".
                        if( part.endsWith( "1" ) )
                        {
                            if( part.length() >= 2 && part.charAt( part.length() - 2 ) == '1' )
                            {
                                v += "_2M";
                            }
                        }
                        else
                        {
                            if( part.endsWith( "2" ) || part.endsWith( "3" ) || part.endsWith( "4" ) )
                            {
                                if( part.length() >= 2 && part.charAt( part.length() - 2 ) == '1' )
                                {
                                    v += "_2M";
                                }
                                else
                                {
                                    v += "_2";
                                }
                            }
                            else
                            {
                                v += "_2M";
                            }
                        }
                        factor = gap + wordTable.get( v );

                    }
                    // All-zero groups add nothing, not even their scale word, so 5000000 stops
                    // after "пять миллионов".
                    if( Integer.parseInt( part ) != 0 )
                    {
                        if( !builder.isEmpty()){
                            builder.append( gap );}
                        for( int x = rest; x > 0; x-- )
                        {
                            String num = part.substring( rest - x, rest - x + 1 );
                            if( x > 2 )
                            {
                                if( !num.equals( "0" ) )
                                {
                                    // Hundreds come straight from the table as the digit plus
                                    // "00"; the gap is added only when tens or units follow.
                                    builder.append( wordTable.get( num + "00" ) );
                                    if(!part.endsWith("00")){
                                        builder.append( gap );
                                    }
                                }
                            }
                            else
                            {
                                if( !num.equals( "0" ) && builder.length() > 0&& !builder.toString().equals(wordTable.get("minus") )&&!builder.toString().trim().endsWith(wordTable.get("bind")))
                                {
                                }
                                // A tens digit 1 reads the last two digits as one teen word and
                                // skips the units digit.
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
                                    // The single thousands digit of a four-digit number is handled
                                    // here and overrides the factor chosen above. A 1 writes no
                                    // digit word, only "тысяча"; 2 writes "две тысячи"; 3 and 4
                                    // use "тысячи"; 5 to 9 use "тысяч". The capitalised "Тысяча"
                                    // is needed because the factor starts with a gap, so the final
                                    // uppercasing at index 0 would only reach that space.
                                    if(len2==4&&i==1){
                                       if(sNumber.startsWith("1")){
                                           if(builder.indexOf(wordTable.get("minus"))==-1)
                                             factor = gap + wordTable.get( "1000_G" );
                                            else
                                            factor = gap + wordTable.get( "1000" );
                                       }
                                      else if(sNumber.startsWith("2")){
                                           factor = gap + wordTable.get( "1000_2" );
                                           builder.append((wordTable.get("2_e")));
                                       }
                                       else if(sNumber.startsWith("3")||sNumber.startsWith("4")){
                                           builder.append((wordTable.get( num)));
                                           factor = gap + wordTable.get( "1000_2" );
                                       }
                                      else
                                       {
                                           builder.append((wordTable.get(num)));
                                           factor = gap + wordTable.get( "1000_2M" );
                                       }
                                    }
                                    else
                                    {
                                        // The thousands group is feminine: a final 1 reads "одна"
                                        // unless the tens digit is 1. So 21000 reads "двадцать
                                        // одна тысяча", while 11000 has already taken the teen
                                        // branch.
                                        if (i==1&&part.endsWith("1")){
                                            if(x==1&&part.length()>=2&&part.charAt( part.length() - 2 )!='1'){
                                            builder.append((wordTable.get( num + "_a")));
                                            }
                                            else{
                                            builder.append((wordTable.get( num)));
                                            }
                                        }
                                        else{
                                            // A final 2 in the thousands group reads "две", as in
                                            // "тридцать две тысячи"; the tens digit has already
                                            // become a key such as "30".
                                            if(i==1&&part.endsWith("2")){
                                                if(x==1){
                                                    builder.append((wordTable.get( num + "_e")));
                                                }
                                                else{
                                                    builder.append((wordTable.get( num)));
                                                }
                                            }
                                       else {
                                                builder.append((wordTable.get( num)));
                                            }
                                            }
                                    // Separates the tens word from the units word that follows.
                                    if(x==2&&num.charAt(0)>=50){
                                        builder.append(gap);
                                    }
                                }
                                }

                            }
                        }
                       if(factor.startsWith(wordTable.get("1000_G"))){
                        builder.append( factor );
                       }
                       else
                          builder.append(factor );

                        // After the first group, every group is three digits wide.
                        rest = 3;
                    }
                }
            }

            if( decimalPoint != 0 )
            {
                if( decimalInWords )
                {
                    if( decimal.contains( "x" ) == false )
                    {
                        // "целая" is used when the integer digits end in 1, otherwise "целых".
                        // Each fraction digit is then spoken on its own, so 2.5 with one place
                        // reads "Два целых пять".
                        if(sNumber.endsWith("1")){
                            builder.append( " целая" );
                        }
                        else{
                            builder.append( " целых" );
                        }
                        for( int d = 0; d < decimal.length(); d++ )
                        {
                            builder.append( gap ).append(
                                    wordTable.get( decimal.substring( d, d + 1 ) ) );
                        }
                    }
                }
                else
                {
                    // Ratio form, for example " и 5 / 10" for a one-digit fraction.
                    builder.append( gap+wordTable.get( "and" )+" " + decimal + " / " + sDecimal );
                }
            }
            // Only a result without the minus word is capitalised, so negative values stay
            // lowercase, such as "минус два".
            int i = builder.indexOf( wordTable.get( "minus" ) ) == -1 ? 0
                    : wordTable.get( "minus" ).length() + 1;
            //Change first letter to uppercase.
            if(i==0)
            {
                char[] ca = {builder.charAt(i)};
                builder.setCharAt(i, new String(ca).toUpperCase().toCharArray()[0]);
            }
            return builder.toString().trim();
        }
        catch( Throwable th  )
        {
            // Any throwable, including a NullPointerException from a null number, returns this
            // text.
            return "Error ToWords_ru";
        }
    }

    /**
     * Besides digits, tens and all nine hundreds, the table holds the feminine "1_a" and "2_e" and
     * the capitalised "1000_G". Each scale word has three forms: the base key, "_2" for 2–4, and
     * "_2M" for the rest.
     */
    final private static HashMap<String, String> wordTable =
            new HashMap<String, String>();
    static
    {
        wordTable.put( "minus", "минус" );
        wordTable.put( "and", "и" );
        wordTable.put( "gap", " " );
        wordTable.put( "bind", "" );
        wordTable.put( "0", "ноль" );

        wordTable.put( "1", "один" );
        wordTable.put( "1_a", "одна" );
        wordTable.put( "2", "два" );
        wordTable.put( "2_e", "две" );
        wordTable.put( "3", "три" );
        wordTable.put( "4", "четыре" );
        wordTable.put( "5", "пять" );
        wordTable.put( "6", "шесть" );
        wordTable.put( "7", "семь" );
        wordTable.put( "8", "восемь" );
        wordTable.put( "9", "девять" );

        wordTable.put( "10", "десять" );
        wordTable.put( "11", "одиннадцать" );
        wordTable.put( "12", "двенадцать" );
        wordTable.put( "13", "тринадцать" );
        wordTable.put( "14", "четырнадцать" );
        wordTable.put( "15", "пятнадцать" );
        wordTable.put( "16", "шестнадцать" );
        wordTable.put( "17", "семнадцать" );
        wordTable.put( "18", "восемнадцать" );
        wordTable.put( "19", "девятнадцать" );

        wordTable.put( "20", "двадцать" );
        wordTable.put( "30", "тридцать" );
        wordTable.put( "40", "сорок" );
        wordTable.put( "50", "пятьдесят" );
        wordTable.put( "60", "шестьдесят" );
        wordTable.put( "70", "семьдесят" );
        wordTable.put( "80", "восемьдесят" );
        wordTable.put( "90", "девяносто" );


        wordTable.put( "100", "сто" );
        wordTable.put( "200", "двести" );
        wordTable.put( "300", "триста" );
        wordTable.put( "400", "четыреста" );
        wordTable.put( "500", "пятьсот" );
        wordTable.put( "600", "шестьсот" );
        wordTable.put( "700", "семьсот" );
        wordTable.put( "800", "восемьсот" );
        wordTable.put( "900", "девятьсот" );

        wordTable.put( "1000", "тысяча" );
        wordTable.put( "1000_2","тысячи");
        wordTable.put( "1000_2M", "тысяч" );
        wordTable.put( "1000_G", "Тысяча" );
        wordTable.put( "2000", "две тысячи" );
        wordTable.put( "5000", "пять тысяч" );

        wordTable.put( "1000000", "миллион" );
        wordTable.put("1000000_2","миллиона");
        wordTable.put( "1000000_2M", "миллионов" );

        wordTable.put( "1000000000", "миллиард" );
        wordTable.put( "1000000000_2", "миллиарда" );
        wordTable.put( "1000000000_2M", "миллиардов" );

        wordTable.put( "1000000000000", "триллион" );
        wordTable.put( "1000000000000_2", "триллиона" );
        wordTable.put( "1000000000000_2M", "триллионов" );

        wordTable.put( "1000000000000000", "квадриллион" );
        wordTable.put( "1000000000000000_2", "квадриллиона" );
        wordTable.put( "1000000000000000_2M", "квадриллионов" );

    }

}
