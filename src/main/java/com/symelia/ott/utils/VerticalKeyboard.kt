/*
 * An on-screen keyboard view that writes characters into its own embedded EditText through an
 * InputConnection held by the view. Each constructor calls initialize. initialize inflates the
 * shared key layout, looks up the delete key, the letters container and the EditText, and creates
 * the input connection that onClick depends on. All key taps go to the single onClick handler. It
 * deletes, switches language or commits one character, chosen by the tapped view's id. Switching
 * language replaces the letters block with the other layout and rewires its keys. Every change to
 * the field's text is passed to the optional KeyListener.
 */
package com.symelia.ott.utils

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.symelia.ott.R
import com.symelia.ott.settings.Settings

class VerticalKeyboard : FrameLayout, View.OnClickListener {
    enum class Language {
        ENGLISH, RUSSIAN
    }

    /**
     * Starts as RUSSIAN, so the first inflate loads the Russian letters. The choice is not saved,
     * so each new instance starts in Russian again.
     */
    private var language = Language.RUSSIAN
    /**
     * Nullable, so onRequestFocusInDescendants returns false instead of throwing if the layout has
     * no delete view.
     */
    private var delete: TextView? = null
    private lateinit var lettersContainer: FrameLayout
    private lateinit var editText: EditText
    /**
     * Assigned once in initEditText. Every key press goes through this connection.
     */
    private lateinit var inputConnection: InputConnection
    private var keyListener: KeyListener? = null

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        initialize()
    }

    interface KeyListener {
        fun onTextChanged(text: CharSequence?)
    }

    /**
     * Focus entering the keyboard from outside always lands on the delete key, whatever the
     * direction or the previously focused rectangle.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return delete?.requestFocus() ?: false
    }

    /**
     * The delete and language keys are checked first and return early. Any other view is matched
     * by its id, not by its label, so the table below fixes which character each key commits.
     */
    override fun onClick(v: View?) {
        if (v == null)
            return
        if (v.id == R.id.delete) {
            // Removes one character before the cursor. At the start of the text nothing is
            // removed.
            inputConnection.deleteSurroundingText(1, 0)
            return
        }
        if (v.id == R.id.language) {
            changeLanguage()
            return
        }
        // Any TextView whose id is not in the table keeps str empty, so nothing is inserted. This
        // includes the EditText, which also gets this listener from initKeys.
        var str = ""
        when (v.id) {
            R.id.key1 -> str = "1"
            R.id.key2 -> str = "2"
            R.id.key3 -> str = "3"
            R.id.key4 -> str = "4"
            R.id.key5 -> str = "5"
            R.id.key6 -> str = "6"
            R.id.key7 -> str = "7"
            R.id.key8 -> str = "8"
            R.id.key9 -> str = "9"
            R.id.key0 -> str = "0"
            R.id.keyQ -> str = "Q"
            R.id.keyW -> str = "W"
            R.id.keyE -> str = "E"
            R.id.keyR -> str = "R"
            R.id.keyT -> str = "T"
            R.id.keyY -> str = "Y"
            R.id.keyU -> str = "U"
            R.id.keyI -> str = "I"
            R.id.keyO -> str = "O"
            R.id.keyP -> str = "P"
            R.id.keyA -> str = "A"
            R.id.keyS -> str = "S"
            R.id.keyD -> str = "D"
            R.id.keyF -> str = "F"
            R.id.keyG -> str = "G"
            R.id.keyH -> str = "H"
            R.id.keyJ -> str = "J"
            R.id.keyK -> str = "K"
            R.id.keyL -> str = "L"
            R.id.keyZ -> str = "Z"
            R.id.keyX -> str = "X"
            R.id.keyC -> str = "C"
            R.id.keyV -> str = "V"
            R.id.keyB -> str = "B"
            R.id.keyN -> str = "N"
            R.id.keyM -> str = "M"
            // The Russian keys commit Cyrillic capitals. Like the Latin keys, they only ever
            // produce uppercase.
            R.id.keyrDZ -> str = "Ж"
            R.id.keyrZ -> str = "З"
            R.id.keyrII -> str = "Ы"
            R.id.keyrE -> str = "Э"
            R.id.keyrSHS -> str = "Щ"
            R.id.keyrCH -> str = "Ч"
            R.id.keyrC -> str = "Ц"
            R.id.keyrA -> str = "А"
            R.id.keyrP -> str = "П"
            R.id.keyrR -> str = "Р"
            R.id.keyrO -> str = "О"
            R.id.keyrL -> str = "Л"
            R.id.keyrD -> str = "Д"
            R.id.keyrJE -> str = "Е"
            R.id.keyrMZ -> str = "Ь"
            R.id.keyrI -> str = "И"
            R.id.keyrT -> str = "Т"
            R.id.keyrB -> str = "Б"
            R.id.keyrU -> str = "У"
            R.id.keyrS -> str = "С"
            R.id.keyrSH -> str = "Ш"
            R.id.keyrK -> str = "К"
            R.id.keyrN -> str = "Н"
            R.id.keyrM -> str = "М"
            R.id.keyrG -> str = "Г"
            R.id.keyrF -> str = "Ф"
            R.id.keyrH -> str = "Х"
            R.id.keyrV -> str = "В"
            R.id.keyrJU -> str = "Ю"
            R.id.keyrJI -> str = "Й"
            R.id.keyrJO -> str = "Ё"
            R.id.keyrJA -> str = "Я"
        }
        // newCursorPosition 1 puts the cursor after the inserted text. Tapping A and then B gives
        // "AB" with the cursor at the end.
        inputConnection.commitText(str, 1)
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    fun setKeyListener(keyListener: KeyListener) {
        this.keyListener = keyListener
    }

    /**
     * The order matters. editText must be found before initEditText creates the connection from
     * it. Letter keys inflated later are wired by initLanguageKeyboard's own initKeys call.
     */
    private fun initialize() {
        val rootView =
            LayoutInflater.from(context).inflate(R.layout.widget_keyboard, this, true) as ViewGroup
        delete = rootView.findViewById(R.id.delete)
        lettersContainer = rootView.findViewById(R.id.lettersContainer)
        editText = rootView.findViewById(R.id.editText)
        initEditText()
        initKeys(rootView)
        initLanguageKeyboard()
        // Lets children take focus first, which routes focus requests through
        // onRequestFocusInDescendants.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
    }

    private fun initEditText() {
        editText.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        // Built from a blank EditorInfo.
        inputConnection = editText.onCreateInputConnection(EditorInfo())
        // no system keyboard: text is entered only through the on-screen keys
        editText.inputType = 0
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Fires for edits from both commitText and deleteSurroundingText. The listener
            // receives the whole current text, not just the change.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (keyListener != null) {
                    keyListener!!.onTextChanged(s)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Walks the tree recursively. Every TextView at any depth gets this click listener and a text
     * size of 1.2 times Settings.scaledFontSize, which setTextSize reads in sp. For example, 20
     * becomes 24.
     */
    private fun initKeys(viewGroup: ViewGroup) {
        val count = viewGroup.childCount
        for (i in 0 until count) {
            val view = viewGroup.getChildAt(i)
            if (view != null) {
                if (view is ViewGroup) {
                    initKeys(view)
                }
                if (view is TextView) {
                    view.textSize = Settings.scaledFontSize * 1.2f
                    view.setOnClickListener(this)
                }
            }
        }
    }

    private fun initLanguageKeyboard() {
        // Clearing first keeps the old language's keys from staying beside the new ones.
        lettersContainer.removeAllViews()
        val layoutResId = if (language == Language.ENGLISH) {
            R.layout.widget_keyboard_letters_english
        } else {
            R.layout.widget_keyboard_letters_russian
        }
        val rootView = LayoutInflater.from(context).inflate(layoutResId, lettersContainer, true) as ViewGroup
        initKeys(rootView)
    }

    /**
     * A two-way toggle: each tap on the language key flips the language and rebuilds the letter
     * keys. Text already typed is left unchanged.
     */
    private fun changeLanguage() {
        language = if (language == Language.ENGLISH) {
            Language.RUSSIAN
        } else {
            Language.ENGLISH
        }
        initLanguageKeyboard()
    }
}
