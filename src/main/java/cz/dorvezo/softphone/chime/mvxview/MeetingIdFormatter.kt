package cz.dorvezo.softphone.chime.mvxview

/** Groups the digits of a typed meeting id as 123 456 7890; other text (a link) stays as it is. */
fun meetingIdFormatter(text: String): String {
    if (text.isEmpty() || !text.all { it.isDigit() }) return text
    // From the third group on, the digits are joined: 10 digits give 123 456 7890, 12 give 123 456
    // 789012.
    return text.chunked(3).let { groups ->
        if (groups.size > 3) groups.take(2) + groups.drop(2).joinToString("") else groups
    }.joinToString(" ")
}
