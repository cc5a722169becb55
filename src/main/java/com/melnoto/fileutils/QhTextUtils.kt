/*
 * Joins a list of strings with a separator and splits such a string back into an ArrayList; the
 * separator defaults to a comma, and @JvmOverloads lets Java callers omit it.
 */
package com.melnoto.fileutils

class QhTextUtils{
    companion object{
        @JvmOverloads
        fun listToString(list: List<String>?,split:String=","):String{
            if(list==null) return ""
            var sb=StringBuilder()
            var isFirst=true
            list.forEach{
                if(isFirst)    isFirst=false
                else   sb.append(split)
                sb.append(it)
            }
            return sb.toString()
        }
        @JvmOverloads
        fun stringToList(string: String?,split: String=","): List<String>? {
            if(string==null ||string.length==0){
                return null
            }
            var strins=string.split(split.toRegex())
            // Only trailing empty pieces are dropped, so "a,,b,," gives [a, , b]; the separator is
            // used as a regular expression.
            var list=strins.dropLastWhile { it.isEmpty() }.toTypedArray()
            return list.toCollection(ArrayList())
        }
    }
}
