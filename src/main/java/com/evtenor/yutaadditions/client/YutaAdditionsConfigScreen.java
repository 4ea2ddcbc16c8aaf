/*
 * Edits balance settings and a move catalogue that arrive as one tag, in one of two modes: a
 * tabbed form of config fields, or a technique list beside a paged list of moves with copyable
 * toggles and three multiplier boxes each. The constructor copies the payload into a draft config
 * tag and a list of MoveEntry objects. Widgets are thrown away and rebuilt on every tab, page,
 * selection or toggle change, so rebuild first calls captureRows and captureMoveRows to write
 * typed text back into draft and the entries. Save captures once more and sends config, catalogue,
 * mode, selection, pages and tab back in one packet.
 */
package com.evtenor.yutaadditions.client;

import com.evtenor.yutaadditions.network.NetworkHandler;
import com.evtenor.yutaadditions.network.SaveConfigC2SPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public final class YutaAdditionsConfigScreen extends Screen {
    /**
     * Colours are ARGB ints: BG has alpha F0, so it is slightly translucent, and the rest are
     * opaque.
     */
    private static final int BG = 0xF006080C;
    private static final int PANEL = 0xFF10151D;
    private static final int SOFT = 0xFF171E28;
    private static final int LINE = 0xFF58D4E5;
    private static final int TEXT = 0xFFF5F0FF;
    private static final int MUTED = 0xFF9B94AA;
    private static final int GOOD = 0xFF58D4E5;
    /**
     * Working config compound: boolean rows write to it at once on click, number rows only when
     * captured.
     */
    private final CompoundTag draft;
    /**
     * Valid catalogue entries in load order; move rows hold these same objects, so capturing a row
     * changes the entry in place.
     */
    private final List<MoveEntry> moves = new ArrayList<>();
    /**
     * Both row lists are cleared and refilled by rebuild, and are empty on the first rebuild, so
     * the first captures do nothing.
     */
    private final List<RowWidget> rows = new ArrayList<>();
    private final List<MoveRowWidget> moveRows = new ArrayList<>();
    private final ScreenMode mode;
    /**
     * A blank value means no filter: filteredMoves then returns every move.
     */
    private String selectedTechnique = "";
    /**
     * Page indices only get their upper bound in addMoveControls, once the number of visible rows
     * is known.
     */
    private int techniquePage;
    private int movePage;
    private int tab;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /**
     * 10 is the NBT compound type id, the same id used when reading the move list.
     */
    public YutaAdditionsConfigScreen(CompoundTag payload) {
        super(Component.m_237113_("Yuta Additions Balance"));
        CompoundTag root = payload == null ? new CompoundTag() : payload.m_6426_();
        // Accept either a wrapped payload with a "config" compound or a bare config tag
        this.draft = root.m_128425_("config", 10)
                ? root.m_128469_("config").m_6426_()
                : root.m_6426_();
        // Any screenMode other than "config", ignoring case, including a missing key, opens the
        // move editor.
        this.mode = "config".equalsIgnoreCase(root.m_128461_("screenMode"))
                ? ScreenMode.CONFIG
                : ScreenMode.MOVES;
        // loadMoves already selects the alphabetically first technique; the requested one replaces
        // it only if some loaded move uses it.
        loadMoves(root.m_128469_("copyCatalog"));
        String requestedTechnique = root.m_128461_("selectedTechnique");
        if (!requestedTechnique.isBlank() && techniques().contains(requestedTechnique)) {
            this.selectedTechnique = requestedTechnique;
        }
        // Negative stored values become 0 here; tab is also capped, so a stored 5 opens tab 2.
        this.techniquePage = Math.max(0, root.m_128451_("techniquePage"));
        this.movePage = Math.max(0, root.m_128451_("movePage"));
        this.tab = Math.max(0, Math.min(2, root.m_128451_("tab")));
    }

    @Override
    protected void m_7856_() {
        rebuild();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // Fills go first so text lands on top; the panel is topped by a 2-pixel accent strip in
        // GOOD.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, BG);
        graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + 2, GOOD);
        graphics.m_280056_(
                this.f_96547_,
                mode == ScreenMode.MOVES ? "Yuta Additions Moves" : "Yuta Additions Balance",
                panelX + 12,
                panelY + 10,
                TEXT,
                false
        );
        if (mode == ScreenMode.CONFIG) {
            graphics.m_280056_(this.f_96547_, "Server Config", panelX + 12, panelY + 22, MUTED, false);
        }
        for (RowWidget row : rows) {
            row.renderLabel(graphics);
        }
        if (mode == ScreenMode.MOVES) {
            renderMoveHeader(graphics);
        }
        for (MoveRowWidget row : moveRows) {
            row.renderLabel(graphics);
        }
        // The widgets are drawn last, over the fills and labels.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Order matters: captures must read the old widgets before they are removed, the row lists are
     * emptied so they hold only new widgets, and layout must set the panel rectangle before any
     * position is computed.
     */
    private void rebuild() {
        captureRows();
        captureMoveRows();
        this.m_169413_();
        rows.clear();
        moveRows.clear();
        layout();
        if (mode == ScreenMode.CONFIG) {
            addTabs();
        }

        // Half the inner width minus 8, held to 44..66: with panelW 700 and margin 12,
        // (700-24-8)/2 = 334 gives 66; with panelW 100 and margin 6, 40 gives 44.
        int footerButtonW = Math.max(44, Math.min(66, (panelW - contentMargin() * 2 - 8) / 2));
        // Save sits left of Close with a 6-pixel gap; both are 18 high and 24 pixels above the
        // panel bottom.
        this.m_142416_(Button.m_253074_(
                Component.m_237113_("Save"),
                button -> save()
        ).m_252987_(panelX + panelW - contentMargin() - footerButtonW * 2 - 6, panelY + panelH - 24, footerButtonW, 18)
                .m_253136_());
        this.m_142416_(Button.m_253074_(
                Component.m_237113_("Close"),
                button -> this.m_7379_()
        ).m_252987_(panelX + panelW - contentMargin() - footerButtonW, panelY + panelH - 24, footerButtonW, 18)
                .m_253136_());
        if (mode == ScreenMode.MOVES) {
            addMoveControls();
        } else {
            addRows();
        }
    }

    private void layout() {
        // The panel is at most 920x500 for moves and 700x270 for config, shrinks to the screen
        // less 8 pixels, never drops below 1, and is centred. A 640x360 screen in move mode gives
        // a 632x352 panel at (4, 4).
        panelW = Math.max(1, Math.min(Math.max(1, f_96543_ - 8), mode == ScreenMode.MOVES ? 920 : 700));
        panelH = Math.max(1, Math.min(Math.max(1, f_96544_ - 8), mode == ScreenMode.MOVES ? 500 : 270));
        panelX = (f_96543_ - panelW) / 2;
        panelY = (f_96544_ - panelH) / 2;
    }

    private int contentMargin() {
        return panelW < 420 ? 6 : 12;
    }

    /**
     * Lists stop at this line so they stay clear of the footer buttons.
     */
    private int footerY() {
        return panelY + panelH - 30;
    }

    private int moveControlTop() {
        return panelY + (panelH < 300 ? 30 : 34);
    }

    /**
     * The widest technique name plus 20, at least 144, is capped so the right side keeps 420, 340
     * or 260 pixels depending on the space. With panelW 920 and short names: available 890, max
     * 470, result 144. With panelW 300: available 282, max 130, result 130. Since longest starts
     * at 144 and max is at least 130, the result is never below 130.
     */
    private int techniqueColumnWidth() {
        int available = Math.max(160, panelW - contentMargin() * 2 - 6);
        int longest = 144;
        for (String technique : techniques()) {
            longest = Math.max(longest, this.f_96547_.m_92895_(technique) + 20);
        }
        int desiredRight = available >= 720 ? 420 : available >= 560 ? 340 : 260;
        int max = Math.max(130, available - desiredRight);
        return Math.max(120, Math.min(longest, max));
    }

    private int moveRightX() {
        return panelX + contentMargin() + techniqueColumnWidth() + 10;
    }

    private int moveRightW() {
        // Held to at least 60 pixels, so on a very narrow panel the move column can reach past the
        // panel edge.
        return Math.max(60, panelX + panelW - contentMargin() - moveRightX());
    }

    /**
     * Below 220 pixels the multiplier boxes move to a second line under the move label and rows
     * grow taller.
     */
    private boolean stackedMoveControls(int rightW) {
        return rightW < 220;
    }

    private int moveListY(int rightW) {
        // The list begins 40 pixels under the control row whatever the width.
        return moveControlTop() + 40;
    }

    private int techniqueRowHeight() {
        return panelH < 320 ? 17 : 18;
    }

    /**
     * Rows aim for 22 pixels (34 stacked) and shrink to share the space above the footer, but not
     * below 17 (30 stacked). With 197 pixels and 6 moves, 32 fits, so 22 stays; with 87 pixels, 14
     * would fit, so 17 is used and the rows run past the footer.
     */
    private int moveRowHeight(int rightW, int listY, int moveCount) {
        int target = stackedMoveControls(rightW) ? 34 : 22;
        if (moveCount <= 0) {
            return target;
        }
        int available = Math.max(18, footerY() - listY - 3);
        int fitted = available / moveCount;
        int minimum = stackedMoveControls(rightW) ? 30 : 17;
        return Math.max(minimum, Math.min(target, fitted));
    }

    private int moveBoxWidth(int rowW) {
        return rowW < 330 ? 34 : rowW < 430 ? 38 : 44;
    }

    private int moveToggleWidth(int rowW) {
        return rowW < 330 ? 32 : 36;
    }

    private int moveGap(int rowW) {
        return rowW < 330 ? 3 : 4;
    }

    /**
     * Three boxes and two gaps: a 500-pixel row gives 44*3 + 4*2 = 140, and the inline width below
     * adds a gap and the 36-pixel toggle for 180.
     */
    private int moveFieldsWidth(int rowW) {
        int boxW = moveBoxWidth(rowW);
        int gap = moveGap(rowW);
        return boxW * 3 + gap * 2;
    }

    private int inlineMoveControlsWidth(int rowW) {
        return moveFieldsWidth(rowW) + moveGap(rowW) + moveToggleWidth(rowW);
    }

    /**
     * A third of the width minus 4, held to 28..48; under 42 the bulk buttons switch to the short
     * labels "On" and "Off".
     */
    private int bulkButtonWidth(int rightW) {
        return Math.max(28, Math.min(48, (rightW - 4) / 3));
    }

    /**
     * Three equal tab buttons; with panelW 700 and margin 12 each is (700-24-8)/3 = 222 wide. The
     * width floor of 38 can make them overflow a narrow panel.
     */
    private void addTabs() {
        String[] tabs = {"Core", "Cooldowns", "Domain"};
        int margin = contentMargin();
        int gap = 4;
        int tabW = Math.max(38, (panelW - margin * 2 - gap * (tabs.length - 1)) / tabs.length);
        int tx = panelX + margin;
        for (int i = 0; i < tabs.length; i++) {
            int index = i;
            // The active tab is marked with a "> " prefix rather than a colour; a click switches
            // tab and rebuilds, and the capture in rebuild keeps edits typed on the old tab.
            String label = (tab == i ? "> " : "") + tabs[i];
            this.m_142416_(Button.m_253074_(
                    Component.m_237113_(trimToWidth(label, tabW - 8)),
                    button -> {
                        tab = index;
                        techniquePage = 0;
                        rebuild();
                    }
            ).m_252987_(tx, panelY + 40, tabW, 18).m_253136_());
            tx += tabW + gap;
        }
    }

    private void addRows() {
        // Any tab value other than 1 or 2 falls back to the core fields.
        List<Field> fields = switch (tab) {
            case 1 -> cooldownFields();
            case 2 -> domainFields();
            default -> coreFields();
        };
        int y = panelY + 70;
        // Two columns only when there are more than five fields and the panel is at least 460
        // wide.
        int columns = fields.size() > 5 ? 2 : 1;
        if (panelW < 460) {
            columns = 1;
        }
        int margin = contentMargin();
        int columnW = (panelW - margin * 2 - (columns - 1) * 12) / columns;
        // Fields fill columns top to bottom: the 7 core fields in 2 columns give 4 rows per
        // column, so fields 0-3 go left and 4-6 right, spaced 24 pixels from panelY + 70.
        int rowsPerColumn = (int) Math.ceil((double) fields.size() / columns);
        for (int i = 0; i < fields.size(); i++) {
            int column = i / rowsPerColumn;
            int rowIndex = i % rowsPerColumn;
            int x = panelX + margin + column * (columnW + 12);
            RowWidget row = new RowWidget(fields.get(i), x, y + rowIndex * 24, columnW);
            rows.add(row);
            row.add();
        }
    }

    /**
     * If the selection is blank or no longer names a loaded technique, the first technique is
     * selected and the move page reset; with no moves it stays as it is.
     */
    private void addMoveControls() {
        List<String> techniques = techniques();
        if (selectedTechnique.isBlank() && !techniques.isEmpty()) {
            selectedTechnique = techniques.get(0);
            movePage = 0;
        }
        if (!selectedTechnique.isBlank() && !techniques.contains(selectedTechnique) && !techniques.isEmpty()) {
            selectedTechnique = techniques.get(0);
            movePage = 0;
        }

        int margin = contentMargin();
        int leftX = panelX + margin;
        int leftW = techniqueColumnWidth();
        int rightX = moveRightX();
        int rightW = moveRightW();
        int top = moveControlTop();
        int listY = moveListY(rightW);
        int footerY = footerY();
        int pagerArrowW = 18;
        int pagerGap = 2;
        int techniqueRowH = techniqueRowHeight();
        // Rows per technique page come from the height above the footer, at least 1. With 25
        // techniques and 10 rows, 24/10 = 2 gives three pages; an empty list gives (-1)/10 = 0,
        // one page.
        int techniqueRows = Math.max(1, (footerY - listY - 2) / techniqueRowH);
        int maxTechniquePage = Math.max(0, (techniques.size() - 1) / techniqueRows);
        techniquePage = Math.max(0, Math.min(techniquePage, maxTechniquePage));
        if (maxTechniquePage > 0) {
            // The pager appears only with more than one page: two 18-pixel arrows around a middle
            // button whose click does nothing and which only shows "page/total".
            int leftPageW = Math.max(28, leftW - pagerArrowW * 2 - pagerGap * 2);
            this.m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> {
                captureMoveRows();
                techniquePage = Math.max(0, techniquePage - 1);
                rebuild();
            }).m_252987_(leftX, top, pagerArrowW, 18).m_253136_());
            this.m_142416_(Button.m_253074_(
                    Component.m_237113_((techniquePage + 1) + "/" + (maxTechniquePage + 1)),
                    button -> {
                    }
            ).m_252987_(leftX + pagerArrowW + pagerGap, top, leftPageW, 18).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> {
                captureMoveRows();
                techniquePage = Math.min(maxTechniquePage, techniquePage + 1);
                rebuild();
            }).m_252987_(leftX + pagerArrowW + pagerGap + leftPageW + pagerGap, top, pagerArrowW, 18).m_253136_());
        }

        int bulkGap = 4;
        int bulkW = bulkButtonWidth(rightW);
        int bulkY = top;
        List<MoveEntry> filtered = filteredMoves();
        // Moves are paged six at a time, matching pagedMoves and the size check in
        // renderMoveHeader.
        int maxMovePage = Math.max(0, (filtered.size() - 1) / 6);
        movePage = Math.max(0, Math.min(movePage, maxMovePage));
        if (maxMovePage > 0) {
            // The move pager spans 62 pixels (16 + 2 + 26 + 2 + 16) left of the bulk buttons; if
            // that would overlap the technique title it drops 20 pixels, to the start of the
            // column.
            int pageX = rightX + rightW - bulkW * 2 - bulkGap - 62;
            int pageY = top;
            int pageW = 26;
            if (pageX <= rightX + this.f_96547_.m_92895_(selectedTechnique) + 8) {
                pageX = rightX;
                pageY = top + 20;
            }
            this.m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> {
                captureMoveRows();
                movePage = Math.max(0, movePage - 1);
                rebuild();
            }).m_252987_(pageX, pageY, 16, 18).m_253136_());
            this.m_142416_(Button.m_253074_(
                    Component.m_237113_((movePage + 1) + "/" + (maxMovePage + 1)),
                    button -> {
                    }
            ).m_252987_(pageX + 18, pageY, pageW, 18).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> {
                captureMoveRows();
                movePage = Math.min(maxMovePage, movePage + 1);
                rebuild();
            }).m_252987_(pageX + 18 + pageW + 2, pageY, 16, 18).m_253136_());
        }
        // The bulk buttons change every move of the selected technique, not just the visible page.
        // Valid entries never have a blank technique, so with no selection they change nothing.
        this.m_142416_(Button.m_253074_(Component.m_237113_(bulkW < 42 ? "On" : "All On"), button -> {
            captureMoveRows();
            setTechniqueCopyable(selectedTechnique, true);
            rebuild();
        }).m_252987_(rightX + rightW - bulkW * 2 - bulkGap, bulkY, bulkW, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_(bulkW < 42 ? "Off" : "All Off"), button -> {
            captureMoveRows();
            setTechniqueCopyable(selectedTechnique, false);
            rebuild();
        }).m_252987_(rightX + rightW - bulkW, bulkY, bulkW, 18).m_253136_());

        // Only the current page of techniques gets buttons, 16 high and spaced by
        // techniqueRowHeight.
        int techniqueStart = techniquePage * techniqueRows;
        int techniqueEnd = Math.min(techniques.size(), techniqueStart + techniqueRows);
        int ty = listY;
        for (int i = techniqueStart; i < techniqueEnd; i++) {
            String technique = techniques.get(i);
            String label = (technique.equals(selectedTechnique) ? "> " : "") + technique;
            Component labelComponent = Component.m_237113_(trimToWidth(label, leftW - 8));
            // Techniques with at least one copyable move get a coloured label so they stand out in
            // the list.
            if (techniqueHasCopyableMove(technique)) {
                labelComponent = labelComponent.m_6881_().m_130938_(style -> style.m_178520_(0x6EBFD9));
            }
            this.m_142416_(Button.m_253074_(labelComponent, button -> {
                captureMoveRows();
                selectedTechnique = technique;
                movePage = 0;
                rebuild();
            }).m_252987_(leftX, ty, leftW, 16).m_253136_());
            ty += techniqueRowH;
        }

        List<MoveEntry> visibleMoves = pagedMoves(filtered);
        // The row height is fitted to the moves actually shown on this page, at most six.
        int rowH = moveRowHeight(rightW, listY, visibleMoves.size());
        int y = listY;
        for (MoveEntry move : visibleMoves) {
            MoveRowWidget row = new MoveRowWidget(move, rightX, y, rightW, rowH);
            moveRows.add(row);
            row.add();
            y += rowH;
        }
    }

    private void renderMoveHeader(GuiGraphics graphics) {
        int x = moveRightX();
        int rowW = moveRightW();
        int top = moveControlTop();
        int listY = moveListY(rowW);
        // The title leaves room for the two bulk buttons plus 10, and 70 more when the list
        // exceeds six moves, which is exactly when the move pager is shown.
        int bulkSpace = bulkButtonWidth(rowW) * 2 + 10;
        int pageSpace = filteredMoves().size() > 6 ? 70 : 0;
        String selected = selectedTechnique.isBlank() ? "" : selectedTechnique;
        graphics.m_280056_(
                this.f_96547_,
                trimToWidth(selected, Math.max(24, rowW - bulkSpace - pageSpace)),
                x,
                top + 5,
                TEXT,
                false
        );
        // Column headings appear only in inline layout and when a visible row is copyable, since
        // only such rows have boxes; their x matches the boxes placed in MoveRowWidget.add, 10
        // pixels above the list.
        if (!stackedMoveControls(rowW) && moveRows.stream().anyMatch(row -> row.move.copyable)) {
            int boxW = moveBoxWidth(rowW);
            int gap = moveGap(rowW);
            int controlsX = x + rowW - inlineMoveControlsWidth(rowW);
            graphics.m_280056_(this.f_96547_, "CE", controlsX, listY - 10, MUTED, false);
            graphics.m_280056_(this.f_96547_, "Dmg", controlsX + boxW + gap, listY - 10, MUTED, false);
            graphics.m_280056_(this.f_96547_, "CD", controlsX + (boxW + gap) * 2, listY - 10, MUTED, false);
        }
    }

    /**
     * Sorted by abilityId, ties by label ignoring case; the result is unmodifiable.
     */
    private List<MoveEntry> filteredMoves() {
        return moves.stream()
                .filter(move -> selectedTechnique.isBlank() || move.technique.equals(selectedTechnique))
                .sorted(Comparator.comparingInt((MoveEntry move) -> move.abilityId)
                        .thenComparing(move -> move.label, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private List<MoveEntry> pagedMoves(List<MoveEntry> filtered) {
        if (filtered.size() <= 6) {
            return filtered;
        }
        // The start is capped at the last element so a stale page still shows something: 14 moves
        // on page 2 give start 12 and end 14.
        int start = Math.max(0, Math.min(movePage * 6, filtered.size() - 1));
        int end = Math.min(filtered.size(), start + 6);
        return filtered.subList(start, end);
    }

    /**
     * Techniques sorted ignoring case; the LinkedHashSet keeps that order and drops exact repeats,
     * while names that differ only in case both stay.
     */
    private List<String> techniques() {
        Set<String> unique = new LinkedHashSet<>();
        moves.stream()
                .sorted(Comparator.comparing(move -> move.technique, String.CASE_INSENSITIVE_ORDER))
                .forEach(move -> unique.add(move.technique));
        return List.copyOf(unique);
    }

    /**
     * Applies to all moves of the technique, including those on other pages or not yet shown.
     */
    private void setTechniqueCopyable(String technique, boolean copyable) {
        for (MoveEntry move : moves) {
            if (move.technique.equals(technique)) {
                move.copyable = copyable;
            }
        }
    }

    private boolean techniqueHasCopyableMove(String technique) {
        for (MoveEntry move : moves) {
            if (move.technique.equals(technique) && move.copyable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each key names an entry in the draft; a missing key shows as the tag's default.
     */
    private List<Field> coreFields() {
        return List.of(
                bool("enabled", "Enabled"),
                integer("noRingSlots", "No Ring Slots"),
                integer("ringSlots", "Ring Slots"),
                integer("noRingCharges", "No Ring Charges"),
                bool("ringCopiesPermanent", "Ring Copies Permanent"),
                bool("copyHotbarChime", "Copy Hotbar Chime"),
                bool("fixRikaDownslamHitbox", "Fix Rika Downslam Hitbox")
        );
    }

    private List<Field> cooldownFields() {
        return List.of(
                integer("globalLockoutTicks", "Copied Ability Global CD Ticks"),
                dbl("copiedCooldownMultiplier", "Copied CD Multiplier"),
                integer("minimumCopiedCooldownSeconds", "Minimum Copied CD"),
                integer("rikaCopyProcCooldownTicks", "Rika Copy Proc CD Ticks"),
                bool("blockDiscardOnCooldown", "Block Discard On CD"),
                bool("showCooldownNumbers", "Show Cooldown Numbers")
        );
    }

    private List<Field> domainFields() {
        return List.of(
                integer("domainSlots", "Domain Slots"),
                bool("domainNoChargeConsumption", "Domain No Charge Use"),
                dbl("domainCooldownMultiplier", "Copied Moves Inside AML CD Multiplier"),
                bool("domainAutoSampleEnemies", "Domain Auto Samples Enemies"),
                integer("domainSampleRadius", "Domain Sample Radius")
        );
    }

    private Field bool(String key, String label) {
        return new Field(key, label, FieldType.BOOL);
    }

    private Field integer(String key, String label) {
        return new Field(key, label, FieldType.INT);
    }

    private Field dbl(String key, String label) {
        return new Field(key, label, FieldType.DOUBLE);
    }

    /**
     * Capturing first makes text still sitting in the boxes part of the sent tag. The screen stays
     * open after saving.
     */
    private void save() {
        captureRows();
        captureMoveRows();
        CompoundTag root = new CompoundTag();
        // Mode, selection, pages and tab go with the data in the same layout the constructor
        // reads, so a reply payload can reopen the same view.
        root.m_128359_("screenMode", mode.id);
        root.m_128359_("selectedTechnique", selectedTechnique);
        root.m_128405_("techniquePage", techniquePage);
        root.m_128405_("movePage", movePage);
        root.m_128405_("tab", tab);
        root.m_128365_("config", draft.m_6426_());
        root.m_128365_("copyCatalog", movesToTag());
        NetworkHandler.getChannel().sendToServer(new SaveConfigC2SPacket(root));
    }

    /**
     * These read the current widget objects, so they must run before rebuild or save replaces
     * them.
     */
    private void captureRows() {
        for (RowWidget row : rows) {
            row.capture();
        }
    }

    private void captureMoveRows() {
        for (MoveRowWidget row : moveRows) {
            row.capture();
        }
    }

    /**
     * Entries failing MoveEntry.valid are dropped here and never sent back on save.
     */
    private void loadMoves(CompoundTag catalog) {
        ListTag list = catalog.m_128437_("moves", 10);
        for (int i = 0; i < list.size(); i++) {
            MoveEntry move = MoveEntry.fromTag(list.m_128728_(i));
            if (move.valid()) {
                moves.add(move);
            }
        }
        if (!moves.isEmpty()) {
            // This default selection is the alphabetically first technique, not the first entry
            // loaded.
            selectedTechnique = techniques().get(0);
        }
    }

    /**
     * Writes every loaded move in load order, whether or not it was ever on screen.
     */
    private CompoundTag movesToTag() {
        CompoundTag catalog = new CompoundTag();
        ListTag list = new ListTag();
        for (MoveEntry move : moves) {
            list.add(move.toTag());
        }
        catalog.m_128365_("moves", list);
        return catalog;
    }

    /**
     * Cuts characters from the end until the text fits, keeping at least one character and adding
     * no ellipsis; null is treated as empty.
     */
    private String trimToWidth(String value, int maxWidth) {
        String text = value == null ? "" : value;
        while (this.f_96547_.m_92895_(text) > maxWidth && text.length() > 1) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Whole numbers print without decimals ("2.0" shows "2"); others are rounded to two places
     * (0.333 shows "0.33"). Captures compare box text with this string to tell an unedited box
     * from an edit.
     */
    private String format(double value) {
        if (Math.rint(value) == value) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * key names the draft entry and type picks the widget that RowWidget.add builds.
     */
    private record Field(String key, String label, FieldType type) {
    }

    private enum ScreenMode {
        MOVES("moves"),
        CONFIG("config");

        /**
         * Saved under "screenMode"; the constructor only tests for "config", so any other value
         * opens the move screen.
         */
        private final String id;

        ScreenMode(String id) {
            this.id = id;
        }
    }

    private enum FieldType { BOOL, INT, DOUBLE }

    /**
     * One move in the catalogue; the three multipliers are only editable while copyable is true.
     */
    private static final class MoveEntry {
        private String technique = "";
        private int abilityId;
        private String label = "";
        private boolean copyable;
        private double ceMultiplier = 1.0D;
        private double damageMultiplier = 1.0D;
        private double cooldownMultiplier = 1.0D;

        private static MoveEntry fromTag(CompoundTag tag) {
            MoveEntry move = new MoveEntry();
            move.technique = tag.m_128461_("technique");
            move.abilityId = tag.m_128451_("abilityId");
            move.label = tag.m_128461_("label");
            move.copyable = tag.m_128471_("copyable");
            // Missing multiplier keys default to 1.0 instead of the tag's zero default.
            move.ceMultiplier = tag.m_128441_("ceMultiplier") ? tag.m_128459_("ceMultiplier") : 1.0D;
            move.damageMultiplier = tag.m_128441_("damageMultiplier") ? tag.m_128459_("damageMultiplier") : 1.0D;
            move.cooldownMultiplier = tag.m_128441_("cooldownMultiplier") ? tag.m_128459_("cooldownMultiplier") : 1.0D;
            return move;
        }

        /**
         * An entry needs a positive ability id and non-blank technique and label to be kept.
         */
        private boolean valid() {
            return abilityId > 0 && !technique.isBlank() && !label.isBlank();
        }

        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("technique", technique);
            tag.m_128405_("abilityId", abilityId);
            tag.m_128359_("label", label);
            tag.m_128379_("copyable", copyable);
            tag.m_128347_("ceMultiplier", ceMultiplier);
            tag.m_128347_("damageMultiplier", damageMultiplier);
            tag.m_128347_("cooldownMultiplier", cooldownMultiplier);
            return tag;
        }
    }

    /**
     * One config field: a toggle button for BOOL fields, an edit box for INT and DOUBLE,
     * right-aligned in its column.
     */
    private final class RowWidget {
        private final Field field;
        private final int x;
        private final int y;
        private final int w;
        /**
         * Stays null for BOOL rows, which is how capture skips them.
         */
        private EditBox editBox;

        private RowWidget(Field field, int x, int y, int w) {
            this.field = field;
            this.x = x;
            this.y = y;
            this.w = w;
        }

        private void add() {
            if (field.type == FieldType.BOOL) {
                 m_142416_(Button.m_253074_(Component.m_237113_(
                         draft.m_128471_(field.key) ? "On" : "Off"
                 ), this::toggle).m_252987_(x + w - 66, y, 50, 18).m_253136_());
            } else {
                editBox = new EditBox(f_96547_, x + w - 78, y, 62, 18, Component.m_237113_(field.label));
                editBox.m_94144_(field.type == FieldType.INT
                        ? Integer.toString(draft.m_128451_(field.key))
                        : format(draft.m_128459_(field.key)));
                editBox.m_94199_(16);
                m_142416_(editBox);
            }
        }

        /**
         * Writes the flipped value straight into the draft and relabels the button in place,
         * without a rebuild.
         */
        private void toggle(Button button) {
            draft.m_128379_(field.key, !draft.m_128471_(field.key));
            button.m_93666_(Component.m_237113_(draft.m_128471_(field.key) ? "On" : "Off"));
        }

        private void capture() {
            if (editBox == null) {
                return;
            }
            String value = editBox.m_94155_().trim();
            // Unparseable text, a decimal typed into an INT field such as "1.5", or an unedited
            // DOUBLE field leaves the previous draft value untouched.
            try {
                if (field.type == FieldType.INT) {
                    draft.m_128405_(field.key, Integer.parseInt(value));
                } else if (field.type == FieldType.DOUBLE && !value.equals(format(draft.m_128459_(field.key)))) {
                    draft.m_128347_(field.key, Double.parseDouble(value));
                }
            } catch (NumberFormatException ignored) {
            }
        }

        /**
         * Draws a 1-pixel divider under the row; the label is trimmed to leave 84 pixels for the
         * control.
         */
        private void renderLabel(GuiGraphics graphics) {
            graphics.m_280509_(x, y + 21, x + w, y + 22, SOFT);
            graphics.m_280056_(
                    f_96547_,
                    trimToWidth(field.label, Math.max(24, w - 84)),
                    x,
                    y + 5,
                    TEXT,
                    false
            );
        }
    }

    /**
     * One visible move: an On/Off toggle at the right, plus three multiplier boxes when the move
     * is copyable.
     */
    private final class MoveRowWidget {
        private final MoveEntry move;
        private final int x;
        private final int y;
        private final int w;
        private final int rowH;
        /**
         * The boxes stay null while the move is not copyable; parseMultiplier then returns the old
         * value.
         */
        private EditBox ceBox;
        private EditBox damageBox;
        private EditBox cooldownBox;

        private MoveRowWidget(MoveEntry move, int x, int y, int w, int rowH) {
            this.move = move;
            this.x = x;
            this.y = y;
            this.w = w;
            this.rowH = rowH;
        }

        private void add() {
            int toggleW = moveToggleWidth(w);
            int boxW = moveBoxWidth(w);
            int gap = moveGap(w);
            boolean stacked = stackedMoveControls(w);
            // Inline controls are 15 high and centred in the row: a 22-pixel row puts them at y +
            // 3.
            int inlineY = y + Math.max(1, (rowH - 15) / 2);
            int toggleY = stacked ? y + 1 : inlineY;
            if (move.copyable) {
                int controlsX = stacked
                        ? x + w - moveFieldsWidth(w)
                        : x + w - inlineMoveControlsWidth(w);
                // Stacked rows put the toggle at the top and the boxes near the bottom: a 34-pixel
                // row puts the boxes at y + 18.
                int controlsY = stacked ? y + Math.max(15, rowH - 16) : inlineY;
                ceBox = numberBox(controlsX, controlsY, boxW, move.ceMultiplier);
                damageBox = numberBox(controlsX + boxW + gap, controlsY, boxW, move.damageMultiplier);
                cooldownBox = numberBox(controlsX + (boxW + gap) * 2, controlsY, boxW, move.cooldownMultiplier);
                m_142416_(ceBox);
                m_142416_(damageBox);
                m_142416_(cooldownBox);
            }
            // The toggle flips copyable and rebuilds so the boxes appear or vanish; the capture
            // before it keeps numbers typed in every visible row.
            m_142416_(Button.m_253074_(Component.m_237113_(move.copyable ? "On" : "Off"), button -> {
                captureMoveRows();
                move.copyable = !move.copyable;
                rebuild();
            }).m_252987_(x + w - toggleW, toggleY, toggleW, 15).m_253136_());
        }

        private EditBox numberBox(int boxX, int boxY, int boxW, double value) {
            EditBox box = new EditBox(f_96547_, boxX, boxY, boxW, 15, Component.m_237113_("Multiplier"));
            box.m_94144_(format(value));
            box.m_94199_(6);
            return box;
        }

        /**
         * Each multiplier keeps its old value when its box is missing or its text is unusable.
         */
        private void capture() {
            move.ceMultiplier = parseMultiplier(ceBox, move.ceMultiplier);
            move.damageMultiplier = parseMultiplier(damageBox, move.damageMultiplier);
            move.cooldownMultiplier = parseMultiplier(cooldownBox, move.cooldownMultiplier);
        }

        /**
         * Results are clamped to 0..10, so "25" becomes 10 and "-1" becomes 0. Bad text, NaN,
         * infinities, unedited text and a missing box all keep the previous value.
         */
        private double parseMultiplier(EditBox box, double fallback) {
            if (box == null || box.m_94155_().trim().equals(format(fallback))) {
                return fallback;
            }
            try {
                double value = Double.parseDouble(box.m_94155_().trim());
                if (!Double.isFinite(value)) {
                    return fallback;
                }
                return Math.max(0.0D, Math.min(10.0D, value));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        private void renderLabel(GuiGraphics graphics) {
            graphics.m_280509_(x, y + rowH - 1, x + w, y + rowH, SOFT);
            String label = move.label + " (" + move.abilityId + ")";
            int gap = moveGap(w);
            // The label gets the width left after the toggle, or after all inline controls when
            // the boxes share its line.
            int reservedWidth = moveToggleWidth(w) + gap;
            if (move.copyable && !stackedMoveControls(w)) {
                reservedWidth = inlineMoveControlsWidth(w) + gap;
            }
            // Centring uses at most 22 pixels so stacked rows keep the label on the top line: rows
            // of 22 or 34 both give an offset of 7, a 17-pixel row gives 4.
            graphics.m_280056_(
                    f_96547_,
                    trimToWidth(label, Math.max(40, w - reservedWidth)),
                    x,
                    y + Math.max(3, (Math.min(rowH, 22) - 8) / 2),
                    move.copyable ? GOOD : TEXT,
                    false
            );
        }
    }

}
