/*
 * Checks the profile validation rules. isCpfValid is tested on check digits, repeated digits, mask
 * characters, length and the empty string, isDateValid on the year range, and
 * CompleteAccountActivity on the order in which it reports field errors. The form test saves again
 * and again, each time fixing only the field that failed. It reads the error of all four
 * TextInputLayouts to show that one save marks only the first failing field, in the order CPF,
 * phone, name, birth date.
 */
package br.com.brirebex.maissaude.profile

import android.widget.Button
import android.widget.EditText
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.activity.CompleteAccountActivity
import br.com.brirebex.maissaude.utils.StringVerifiers.isCpfValid
import br.com.brirebex.maissaude.utils.StringVerifiers.isDateValid
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {

    @Test
    fun cpfCheckDigitsAndRepeatedDigits() {
        assertTrue(isCpfValid("39825979194"))
        assertTrue(isCpfValid("87623286030")) // second digit from a remainder of 10
        assertTrue(isCpfValid("81916205100")) // both digits from remainders of 10
        assertTrue(isCpfValid("123.456.789-09")) // as the mask shows it
        assertTrue(isCpfValid("")) // the field is optional
        assertFalse(isCpfValid("39825979184")) // wrong first check digit
        assertFalse(isCpfValid("39825979195")) // wrong second check digit
        // Strings of one repeated digit are refused.
        assertFalse(isCpfValid("11111111111"))
        assertFalse(isCpfValid("00000000000"))
        // Anything other than eleven digits fails, whether ten or twelve.
        assertFalse(isCpfValid("3982597919")) // ten digits
        assertFalse(isCpfValid("398259791940"))
    }

    @Test
    fun birthDateMustBePastAndAfterYear1800() {
        // Builds a Timestamp for 1 June of the given year, so only the year changes between cases.
        fun at(year: Int) = Timestamp(GregorianCalendar(year, Calendar.JUNE, 1).time)
        assertTrue(isDateValid(at(1990)))
        assertTrue(isDateValid(at(1801)))
        // 1801 passes and 1800 fails. Next year's date fails as lying in the future.
        assertFalse(isDateValid(at(1800)))
        assertFalse(isDateValid(at(Calendar.getInstance().get(Calendar.YEAR) + 1)))
    }

    @Test
    fun completeAccountChecksCpfThenPhoneThenNameThenBirthDate() {
        // Clears any published user so the form opens without prefilled data.
        UserObservable.changeUser(null)
        val activity = Robolectric.buildActivity(CompleteAccountActivity::class.java).setup().get()
        fun field(id: Int) = activity.findViewById<EditText>(id)
        val layouts = listOf(R.id.tilCPFProfile, R.id.tilPhoneProfile, R.id.tilFullNameProfile, R.id.tilBirthDateProfile)
        // Each save returns the errors of the four layouts in the fixed order CPF, phone, name,
        // birth date.
        fun errorsAfterSave(): List<String?> {
            activity.findViewById<Button>(R.id.buttonUpdateProfile).performClick()
            return layouts.map { activity.findViewById<TextInputLayout>(it).error?.toString() }
        }
        // Every field starts out invalid, yet only the CPF error appears, so checking stops at the
        // first failure. Focus moves to that field.
        field(R.id.etCPFProfile).setText("12345678900")
        field(R.id.etPhoneProfile).setText("1198765")
        field(R.id.etFullNameProfile).setText("Al")
        field(R.id.etBirthDateProfile).setText("01/02/2990")
        assertEquals(listOf("Insira um CPF válido", null, null, null), errorsAfterSave())
        assertTrue(field(R.id.etCPFProfile).hasFocus())
        field(R.id.etCPFProfile).setText("12345678909")
        assertEquals(listOf(null, "Insira um telefone válido", null, null), errorsAfterSave())
        field(R.id.etPhoneProfile).setText("") // an empty phone is not checked
        assertEquals(listOf(null, null, "Insira um nome válido", null), errorsAfterSave())
        // "Al" (two letters) was refused and "Ana" (three) passes.
        field(R.id.etFullNameProfile).setText("Ana")
        assertEquals(listOf(null, null, null, "Insira uma data válida"), errorsAfterSave())
        field(R.id.etBirthDateProfile).setText("31/02/1990") // no such day: not rolled over to 03/03
        assertEquals(listOf(null, null, null, "Insira uma data válida"), errorsAfterSave())
        // A date without a year is refused as well, and focus goes to the date field.
        field(R.id.etBirthDateProfile).setText("01/02")
        assertEquals(listOf(null, null, null, "Insira uma data válida"), errorsAfterSave())
        assertTrue(field(R.id.etBirthDateProfile).hasFocus())
    }
}
