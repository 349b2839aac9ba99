/*
 * Stateless checks and cleanup for form input: email pattern, password length, CPF check digits,
 * phone length and past dates.
 */
package br.com.brirebex.maissaude.utils

import android.text.TextUtils
import android.util.Patterns
import com.google.firebase.Timestamp
import java.util.Calendar

object StringVerifiers {
    fun isEmailValid(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isPasswordValid(password: String): Boolean {
        // A password needs seven or more characters.
        return password.length > 6
    }

    fun isCpfValid(text: String): Boolean {
        if (text.isEmpty()) return true // Empty strings are considered valid
        // Dots, dashes and other non-digits are dropped before checking.
        val cpf = text.filter { char -> char.isDigit() }.map { char -> Integer.parseInt(char.toString()) }
        var sum: Int
        var rest: Int
        // Needs exactly eleven digits. A single repeated digit such as all ones is rejected,
        // although its check digits would pass.
        if (cpf.size == 11 && !cpf.all { i -> i == cpf[0] }) {
            sum = 0
            for (i in 0..8) {
                // The first check digit uses weights 1 to 9, modulo 11, with 10 mapped to 0.
                sum += (i + 1) * cpf[i]
            }
            rest = sum % 11

            if (rest >= 10) rest = 0

            sum = 0
            // The second check digit uses weights 0 to 8, plus the first check digit weighted 9.
            for (i in 0..8) {
                sum += i * cpf[i]
            }
            sum += rest * 9

            var rest2 = sum % 11

            if (rest2 >= 10) rest2 = 0

            if (cpf[9] == rest && cpf[10] == rest2) return true
        }

        return false
    }

    fun isPhoneValid(phone: String): Boolean {
        // Checks length only: 10 or 11 characters of any kind.
        return !(phone.length != 11 && phone.length != 10)
    }

    fun isDateValid(timestamp: Timestamp): Boolean {
        val today = Timestamp.now()
        // The instant must be in the past and fall after the year 1800.
        if (today > timestamp) {
            val date = Calendar.getInstance()
            date.time = timestamp.toDate()
            if (date.get(Calendar.YEAR) > 1800) {
                return true
            }
        }
        return false
    }

    fun formatPhoneToString(phone: String): String {
        return phone.replace("\\s".toRegex(), "")
            .replace("(", "")
            .replace(")","")
    }
}
