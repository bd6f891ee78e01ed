/*
 * Runs NPC event dialogs for the game scene and also serves as the splash canvas shown before the
 * game. loadEvent picks the NpcData for scene.moveResult, and showQuestStartDialog,
 * showActiveQuestDialog and showMessage open a DialogBox and set GameScene.phase to 1. paintDialog
 * and onKey then drive the dialog; on close, checkEvents and takeCosts change event states, money
 * and the bag in GameState, while drawRewardText, drawMessage and advanceCostText step text lines
 * on scene.frameCounter. takeExit moves the player through script.exitRows, gated by linked
 * events. The splash constructor decrypts the bundled resource with RC4 keyed by a SHA-1 digest,
 * checks a trailing SHA-1, and shows the image while the thread started by start2 repaints; when
 * that thread ends, bootState rises to 1, which unlocks currentTime, openResource and
 * currentDisplayable, and the MIDlet is reset and resumed.
 */
package ui.game;

import control.GameMIDlet;
import control.GameState;

import dialog.DialogBox;

import elements.EventEntry;
import elements.NpcData;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import tools.ScreenSize;
import tools.UiHelper;

public final class EventScreen extends Canvas implements Runnable
{

    /**
     * host supplies eventTable, which maps event ids to EventEntry objects, and itemTable with the
     * item names. scene supplies moveResult, frameCounter, pendingMove and the overlay flag. Both
     * stay null for an object built by the splash constructor, so the event methods need the
     * two-argument constructor.
     */
    private GameCanvas host         = null;
    private GameScene  scene        = null;
    /**
     * The entry most recently looked up. showActiveQuestDialog leaves it on the state-1 quest
     * entry, and takeCosts charges that entry without looking it up again. A call in between that
     * looks up another entry changes what gets charged.
     */
    public EventEntry currentEvent   = null;
    /**
     * Scratch slot for requirement checks; its value means something only inside the loop that set
     * it.
     */
    public EventEntry requiredEvent     = null;
    /**
     * Set by checkEvents when it built reward lines. The closing paths use it to choose phase 5,
     * which shows the rewards, or phase 0.
     */
    public boolean    hasReward     = false;
    public int        rewardTextIndex     = 0;
    public String[]   rewardTexts         = null;
    /**
     * Set when the success dialog opens. Cleared either when checkEvents grants the rewards or
     * when the player declines the choice in onKey.
     */
    public boolean    rewardPending       = false;
    /**
     * While set, paintDialog draws costTexts[costTextIndex] instead of the dialog text, and
     * advanceCostText steps through the lines.
     */
    public boolean    showingCosts     = false;
    public int        costTextIndex   = 0;
    public String[]   costTexts   = null;
    /**
     * The NpcData chosen by loadEvent; every event method reads it.
     */
    public NpcData    eventData     = null;
    public DialogBox  dialog        = null;
    /**
     * NPC frame saved by faceHero before turning; each dialog-closing path restores it.
     */
    public int        savedFrame    = 0;
    /**
     * Lines built by grantRewards and shown one at a time by drawMessage.
     */
    public String[]   messages      = null;
    public int        messageIndex  = 0;
    /**
     * Lines built by takeExit, either for the costs it took or for a single fail message;
     * popupCount tells how many of them are filled.
     */
    public String[]   popupTexts    = null;
    public int        popupCount    = 0;
    /**
     * Key debounce counter. paintDialog adds one per paint, and onKey acts on confirm only when it
     * is above 6, then resets it to 0, so at least seven paints separate two accepted confirms.
     */
    private int       frame         = 0;
    /**
     * Does nothing; run calls it once per splash frame before repainting.
     */
    private void updateFrame()
    {
    }
    /**
     * Handles the first quest-event entry in state 1 while rewardPending is set. It builds one text
     * per reward, applies money and item rewards, moves the entry to state 2, clears rewardPending
     * and returns true. Otherwise it moves offer-event entries from state 0 to 1 once every
     * requires[0] entry holds its requireStates[0] value, and returns false. rewardTexts and
     * hasReward are cleared first, so a false return leaves no stale reward lines.
     */
    private boolean checkEvents()
    {
        rewardTexts = null;
        hasReward = false;
        System.gc();
        if(eventData.questEvents.length != 0)
        {
            for(int i = 0; i < eventData.questEvents.length; i++)
            {
                currentEvent = (EventEntry)this.host.eventTable.get(eventData.questEvents[i]);
                // rewardPending is set only by showActiveQuestDialog after all conditions were met,
                // so rewards are granted once per accepted dialog.
                if((currentEvent.state == 1) && rewardPending)
                {
                    // An entry with no rewards still moves to state 2 and makes the method return
                    // true. hasReward stays false, so the caller then goes to phase 0.
                    int rewardCount = currentEvent.rewards.length;
                    if(rewardCount != 0)
                    {
                        rewardTexts = new String[rewardCount];
                        for(int k = 0; k < rewardCount; k++)
                        {
                            // Reward codes: 0 gives only a text line, 1 adds to money, above 1
                            // and below potionBaseId fills a free slot, between gearLastId and
                            // specialBaseId (both exclusive) stacks, and specialBaseId or more uses
                            // addItem. A code in no range leaves rewardTexts[k] null.
                            if(currentEvent.rewards[k][0] == 0)
                            {
                                rewardTexts[k] = "获得经验x" + currentEvent.rewards[k][1];
                            }
                            else if(currentEvent.rewards[k][0] == 1)
                            {
                                // Example: a row {1, 50} yields the money line for 50 and raises
                                // GameState.money by 50.
                                rewardTexts[k] = "获得金钱x" + currentEvent.rewards[k][1];
                                GameState.money += currentEvent.rewards[k][1];
                            }
                            else if(currentEvent.rewards[k][0] > 1 && currentEvent.rewards[k][0] < GameState.player.potionBaseId)
                            {
                                addItemSlot(k, currentEvent);
                                // names is indexed by code minus gearBaseId, so the code must
                                // be at least gearBaseId.
                                rewardTexts[k] = "获得" + this.host.itemTable.names[currentEvent.rewards[k][0] - GameState.player.gearBaseId] +
                                           "x" + currentEvent.rewards[k][1];
                            }
                            else if(currentEvent.rewards[k][0] > GameState.player.gearLastId && currentEvent.rewards[k][0] < GameState.player.specialBaseId)
                            {
                                addStackItem(k, currentEvent);
                                rewardTexts[k] = "获得" + this.host.itemTable.names[currentEvent.rewards[k][0] - GameState.player.gearBaseId] +
                                           "x" + currentEvent.rewards[k][1];
                            }
                            else if(currentEvent.rewards[k][0] >= GameState.player.specialBaseId)
                            {
                                addItem(k, currentEvent);
                                // specialNames is indexed from specialBaseId, so code
                                // specialBaseId maps to specialNames[0].
                                rewardTexts[k] = "获得" + this.host.itemTable.specialNames[currentEvent.rewards[k][0] - GameState.player.specialBaseId] +
                                           "x" + currentEvent.rewards[k][1];
                            }
                        }
                        hasReward = true;
                    }
                    currentEvent.state = 2;
                    rewardPending = false;
                    // Story special case: granting a quest in world 2 at story step 1 with
                    // moveResult 34 advances storyStep to 3.
                    if(GameState.worldIndex == 2 && GameState.storyStep == 1 && this.scene.moveResult == 34)
                    {
                        GameState.storyStep = 3;
                        this.scene.pendingMove = 0;
                    }
                    return true;
                }
            }
        }
        // Reached only when no reward was granted. This loop has no early exit, so one call can
        // move several offer entries from state 0 to state 1.
        if(eventData.offerEvents.length != 0)
        {
            for(int i = 0; i < eventData.offerEvents.length; i++)
            {
                currentEvent = (EventEntry)this.host.eventTable.get(eventData.offerEvents[i]);
                if(currentEvent.state == 0)
                {
                    if(currentEvent.requires[0].length != 0)
                    {
                        int match = 0;
                        for(int k = 0; k < currentEvent.requires[0].length; k++)
                        {
                            // Example: if requires[0] lists two ids and requireStates[0] is {2,
                            // 2}, both entries must be in state 2 for match to reach 2. Otherwise
                            // the entry stays in state 0.
                            requiredEvent = (EventEntry)this.host.eventTable.get(currentEvent.requires[0][k]);
                            if(requiredEvent.state == currentEvent.requireStates[0][k]) {
                                match++;
                            }
                        }
                        if(match != currentEvent.requires[0].length) {
                            continue;
                        }
                    }
                    currentEvent.state = 1;
                }
            }
        }
        return false;
    }
    /**
     * Puts a reward in the first empty bag slot. When every slot is full the last slot is
     * overwritten. Codes 40 to 46 also set the first zero stone to 1.
     */
    private static void addItem(int index, EventEntry entry)
    {
        for(int j = 0; j < GameState.bag.length; j++)
        {
            if(GameState.bag[j] != null)
            {
                // Full bag: the scan reaches the last slot while it is occupied and replaces it.
                // Stones are not touched on this path.
                if(j == GameState.bag.length - 1)
                    GameState.bag[j] = new ItemInfo(entry.rewards[index][0], entry.rewards[index][1]);
            }else
            {
                GameState.bag[j] = new ItemInfo(entry.rewards[index][0], entry.rewards[index][1]);
                if(entry.rewards[index][0] < 47 && entry.rewards[index][0] >= 40)
                {
                    // Only the first zero stone changes. With no zero stone this loop ends, and
                    // the break below stops the slot scan.
                    for(int k = 0; k < GameState.stones.length; k++)
                        if(GameState.stones[k] == 0)
                        {
                            GameState.stones[k] = 1;
                            return ;
                        }
                }
                break;
            }
        }

    }
    /**
     * Puts the reward into the first empty slot, with the reward amount as the second ItemInfo
     * argument. If the bag is full, the loop ends without storing anything, so the reward is
     * dropped.
     */
    private static void addItemSlot(int index, EventEntry entry)
    {
        for(int j = 0; j < GameState.bag.length; j++)
        {
            if(GameState.bag[j] == null)
            {
                GameState.bag[j] = new ItemInfo(entry.rewards[index][0], entry.rewards[index][1]);
                return ;
            }
            if(j == GameState.bag.length - 1)
                ;
        }

    }
    /**
     * Scans slots in order. The first empty slot gets a new item whose count is the amount, and a
     * slot with the same id gets the amount added to its count. The scan ends at the first empty
     * slot, so stacking relies on occupied slots being packed at the front. With all slots full
     * and no match, the reward is dropped.
     */
    private void addStackItem(int index, EventEntry entry)
    {
        for(int i = 0; i < GameState.bag.length; i++)
        {
            if(GameState.bag[i] == null)
            {
                GameState.bag[i] = new ItemInfo(entry.rewards[index][0], entry.rewards[index][1]);
                GameState.bag[i].count = entry.rewards[index][1];
                return ;
            }
            // slotId is reached only for a non-null slot, because the null check above has already
            // returned on an empty one.
            if(entry.rewards[index][0] == slotId(i))
            {
                GameState.bag[i].count += entry.rewards[index][1];
                return ;
            }
            if(i == GameState.bag.length - 1);
        }

    }
    /**
     * Returns the id of the item in bag slot i, or -1 for a negative index. The slot must be
     * non-null, which addStackItem ensures before calling.
     */
    private static int slotId(int i)
    {
        if(i < 0) {
            return -1;
        }
        return GameState.bag[i].id;
    }
    /**
     * Game-side constructor. Every event field is reset before host and scene are stored. The
     * splash setup in the other constructor does not run on this path.
     */
    public EventScreen(GameCanvas gameCanvas, GameScene scene)
    {
        host = null;
        this.scene = null;
        currentEvent = null;
        requiredEvent = null;
        hasReward = false;
        rewardTextIndex = 0;
        rewardTexts = null;
        rewardPending = false;
        showingCosts = false;
        costTextIndex = 0;
        costTexts = null;
        eventData = null;
        dialog = null;
        savedFrame = 0;
        messages = null;
        messageIndex = 0;
        popupTexts = null;
        popupCount = 0;
        frame = 0;
        host = gameCanvas;
        this.scene = scene;
    }
    /**
     * Draws rewardTexts[rewardTextIndex] centred on (centerX, centerY) inside three nested boxes.
     * Each box is 10, 9 and 8 px wider on each side and 4, 3 and 2 px taller. For text 60x12 the
     * outer box is 80x20. Once frameCounter passes 15 it moves to the next line. After the last
     * line it resets and returns the scene to phase 0.
     */
    public final void drawRewardText(Graphics graphics)
    {
        int width = UiHelper.font.stringWidth(rewardTexts[rewardTextIndex]);
        int height = UiHelper.font.getHeight();
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        int x = ScreenSize.centerX - width / 2;
        int y = ScreenSize.centerY - height / 2;
        graphics.setColor(0xcc600);
        graphics.fillRect(x - 10, y - 4, width + 20, height + 8);
        graphics.setColor(0xffff00);
        graphics.fillRect(x - 9, y - 3, width + 18, height + 6);
        graphics.setColor(0, 128, 128);
        graphics.fillRect(x - 8, y - 2, width + 16, height + 4);
        graphics.setColor(0xffffff);
        // The clip is exactly the text's width and height, starting 7 px above centerY where
        // drawString puts the text's top edge. Only the text's own area receives the white string.
        graphics.setClip(ScreenSize.centerX - width / 2, ScreenSize.centerY - 7, width, height);
        // Anchor 17 is TOP | HCENTER, so the string is centred on centerX.
        graphics.drawString("" + rewardTexts[rewardTextIndex], ScreenSize.centerX, ScreenSize.centerY - 7, 17);
        if(this.scene.frameCounter > 15)
        {
            rewardTextIndex++;
            this.scene.frameCounter = 0;
            // rewardTexts must be non-empty. Example: with 3 lines, the third advance sets
            // rewardTextIndex to 3, which resets it to 0, clears pendingMove and returns to phase
            // 0.
            if(rewardTextIndex == rewardTexts.length)
            {
                rewardTextIndex = 0;
                this.scene.pendingMove = 0;
                GameScene.phase = 0;
            }
        }
    }
    /**
     * Same box as drawRewardText, for the cost lines. Advancing is done by advanceCostText.
     */
    private void drawCostText(Graphics graphics)
    {
        int width = UiHelper.font.stringWidth(costTexts[costTextIndex]);
        int height = UiHelper.font.getHeight();
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        int x = ScreenSize.centerX - width / 2;
        int y = ScreenSize.centerY - height / 2;
        graphics.setColor(0xcc600);
        graphics.fillRect(x - 10, y - 4, width + 20, height + 8);
        graphics.setColor(0xffff00);
        graphics.fillRect(x - 9, y - 3, width + 18, height + 6);
        graphics.setColor(0, 128, 128);
        graphics.fillRect(x - 8, y - 2, width + 16, height + 4);
        graphics.setColor(0xffffff);
        graphics.setClip(ScreenSize.centerX - width / 2, ScreenSize.centerY - 7, width, height);
        graphics.drawString("" + costTexts[costTextIndex], ScreenSize.centerX, ScreenSize.centerY - 7, 17);
    }
    /**
     * For a state-1 entry with costs, builds one costTexts line per cost and applies it. Code 1
     * takes money only if enough is held. Codes from specialBaseId up remove one bag item with
     * that id. Other codes are skipped. It returns true only if every cost was
     * counted. Money or items already taken stay taken when it returns false.
     */
    private boolean takeCosts()
    {
        if(eventData.questEvents.length != 0)
        {
            for(int i = 0; i < eventData.questEvents.length; i++)
            {
                int costCount;
                // currentEvent is whatever showActiveQuestDialog last looked up. This method reads
                // no table entry itself, so the state test and the costs both come from that
                // entry.
                if(currentEvent.state == 1 && (costCount = currentEvent.costs.length) != 0)
                {
                    costTexts = new String[costCount];
                    int checkCount = 0;
                    for(int k = 0; k < costCount; k++)
                    {
                        if(currentEvent.costs[k][0] != 1)
                        {
                            if(currentEvent.costs[k][0] < GameState.player.specialBaseId) {
                                continue;
                            }
                            int nameIndex = currentEvent.costs[k][0] - GameState.player.specialBaseId;
                            int index = 0;
                            // The scan stops at the first empty slot and removes only the first
                            // matching item: one item, whatever the cost amount. Example: paying B
                            // from {A, B, C, empty} leaves {A, C, empty, empty}.
                            while(GameState.bag[index] != null)
                            {
                                if(GameState.bag[index].id == currentEvent.costs[k][0])
                                {
                                    // Later items move up a slot: the bag stays packed.
                                    for(int j = index; j < GameState.bag.length - 1; j++)
                                        GameState.bag[j] = GameState.bag[j + 1];
                                    GameState.bag[GameState.bag.length - 1] = null;
                                    break;
                                }
                                index++;
                                // Stops the scan on a full bag, where no empty slot would end the
                                // while loop before the index ran past the array.
                                if(index == GameState.bag.length) {
                                    break;
                                }
                            }
                            // "0" marks a line with nothing to show. advanceCostText skips such
                            // lines.
                            if(currentEvent.costs[k][1] == 0) {
                                costTexts[k] = "0";
                            } else {
                                costTexts[k] = "失去" + this.host.itemTable.specialNames[nameIndex] +
                                                 "x" + currentEvent.costs[k][1];
                            }
                        }
                        else
                        {
                            if(GameState.money < currentEvent.costs[k][1]) {
                                continue;
                            }
                            // A short balance skips the line instead, which leaves costTexts[k]
                            // null and the count short.
                            GameState.money -= currentEvent.costs[k][1];
                            costTexts[k] = "失去金钱x" + currentEvent.costs[k][1];
                        }
                        checkCount++;
                    }

                    // Example: two costs, 100 money with 80 held plus an item that is held. The
                    // money line is skipped and checkCount is 1 of 2, so the item is removed but
                    // false is returned.
                    if(checkCount == costCount) {
                        return true;
                    }
                    // currentEvent does not change with i: its costs are taken once.
                    break;
                }
            }
        }
        costTexts = null;
        return false;
    }
    /**
     * Opens the offerDialogs[i] dialog for the first state-0 offer entry whose requires[0] list is
     * empty or fully matched. offerEvents and offerDialogs share the index i, so they must be the
     * same length.
     */
    public final void showQuestStartDialog()
    {
        if(eventData.offerEvents.length != 0)
        {
            for(int i = 0; i < eventData.offerEvents.length; i++)
            {
                currentEvent = (EventEntry)this.host.eventTable.get(eventData.offerEvents[i]);
                if(currentEvent.state == 0)
                {
                    if(currentEvent.requires[0].length == 0)
                    {
                        dialog = null;
                        dialog = new DialogBox(null, 2, 1, 10);
                        dialog.open(eventData.offerDialogs[i], 0, 0, ScreenSize.screenWidth, 67, 0, 0);
                        // Every dialog opener in this class sets overlayVisible and phase 1
                        // together. The closing paths in onKey and advanceCostText clear the
                        // overlay again.
                        this.scene.overlayVisible = true;
                        GameScene.phase = 1;
                        return ;
                    }
                    int checkCount = 0;
                    for(int k = 0; k < currentEvent.requires[0].length; k++)
                    {
                        requiredEvent = (EventEntry)this.host.eventTable.get(currentEvent.requires[0][k]);
                        if(requiredEvent.state == currentEvent.requireStates[0][k]) {
                            checkCount++;
                        }
                    }
                    // A state-0 entry with unmet requirements is passed over and the scan goes on.
                    // If no entry qualifies, nothing opens and the phase is unchanged.
                    if(checkCount == currentEvent.requires[0].length)
                    {
                        dialog = null;
                        dialog = new DialogBox(null, 2, 1, 10);
                        dialog.open(eventData.offerDialogs[i], 0, 0, ScreenSize.screenWidth, 67, 0, 0);
                        this.scene.overlayVisible = true;
                        GameScene.phase = 1;
                        return ;
                    }
                }
            }
        }
    }
    /**
     * Returns true only when no quest-event entry is in state 1. For the first state-1 entry it
     * returns false after opening a dialog. successDialogs[i] opens when all requires[2] states and
     * costs are met, and it also sets rewardPending for checkEvents. Otherwise unmetDialogs[i]
     * opens, or messageDialog if unmetDialogs is empty.
     */
    public final boolean showActiveQuestDialog()
    {
        if(eventData.questEvents.length != 0)
        {
            for(int i = 0; i < eventData.questEvents.length; i++)
            {
                currentEvent = (EventEntry)this.host.eventTable.get(eventData.questEvents[i]);
                if(currentEvent.state == 1)
                {
                    int checkCount = 0;
                    // checkCount must reach requiredCount + costCount. Example: two requirements
                    // met plus one money cost of 100 with 150 held gives 3 of 3, so the success
                    // dialog opens.
                    int requiredCount = currentEvent.requires[2].length;
                    int costCount = currentEvent.costs.length;
                    if(requiredCount != 0)
                    {
                        for(int k = 0; k < requiredCount; k++)
                        {
                            requiredEvent = (EventEntry)this.host.eventTable.get(currentEvent.requires[2][k]);
                            if(requiredEvent.state == currentEvent.requireStates[2][k]) {
                                checkCount++;
                            }
                        }
                    }
                    // Money costs are checked against the money held. An item cost needs one bag
                    // item with that id, and the amount is not compared. A cost code other than 1
                    // and below specialBaseId never counts, so it always blocks completion.
                    if(costCount != 0)
                    {
                        for(int j = 0; j < costCount; j++)
                            if(currentEvent.costs[j][0] == 1)
                            {
                                if(GameState.money >= currentEvent.costs[j][1]) {
                                    checkCount++;
                                }
                            }else if(currentEvent.costs[j][0] >= GameState.player.specialBaseId)
                            {
                                // Only checks possession and takes nothing. takeCosts removes
                                // items after the player accepts in onKey.
                                for(int k = 0; k < GameState.bag.length && GameState.bag[k] != null; k++)
                                    if(GameState.bag[k].id == currentEvent.costs[j][0])
                                    {
                                        checkCount++;
                                        break;
                                    }
                            }
                    }
                    if(checkCount == requiredCount + costCount)
                    {
                        rewardPending = true;
                        dialog = null;
                        dialog = new DialogBox(null, 2, 1, 10);
                        dialog.open(eventData.successDialogs[i], 0, 0, ScreenSize.screenWidth, 67, 0, 0);
                        this.scene.overlayVisible = true;
                        GameScene.phase = 1;
                        return false;
                    }
                    // When unmetDialogs is not empty, it is indexed by the same i as questEvents.
                    if(eventData.unmetDialogs.length == 0)
                    {
                        dialog = null;
                        dialog = new DialogBox(null, 2, 1, 10);
                        dialog.open(eventData.messageDialog, 0, 0, ScreenSize.screenWidth, 67, 0, 0);
                        this.scene.overlayVisible = true;
                        GameScene.phase = 1;
                        return false;
                    } else
                    {
                        dialog = null;
                        dialog = new DialogBox(null, 2, 1, 10);
                        dialog.open(eventData.unmetDialogs[i], 0, 0, ScreenSize.screenWidth, 67, 0, 0);
                        this.scene.overlayVisible = true;
                        GameScene.phase = 1;
                        return false;
                    }
                }
            }
        }
        return true;
    }
    public final void showMessage()
    {
        // messageDialog "0" means the NPC has no message. An open dialog is not replaced.
        if(dialog == null && !eventData.messageDialog.equals("0"))
        {
            dialog = null;
            dialog = new DialogBox(null, 2, 1, 10);
            // World 1 uses a fixed 176-pixel dialog width instead of the screen width.
            if(GameState.worldIndex == 1){
                dialog.open(eventData.messageDialog, 0, 0, 176, 67, 0, 0);
            }else{
                dialog.open(eventData.messageDialog, 0, 0, ScreenSize.screenWidth, 67, 0, 0);
            }
            this.scene.overlayVisible = true;
            GameScene.phase = 1;
        }
    }
    /**
     * Selects the NpcData keyed by scene.moveResult written as a decimal string; for example, 31
     * gives the key "31". It must run before the other event methods, because they all read
     * eventData.
     */
    public final void loadEvent()
    {
        eventData = null;
        eventData = (NpcData)this.scene.script.events.get(Integer.toString(this.scene.moveResult));
    }
    /**
     * Saves frame in savedFrame so closing the dialog can restore it. Only when frameCount exceeds
     * 2 is frame set from pendingMove: -2 gives 0, -1 gives 1, -3 gives 3 and -4 gives 2. It
     * returns true only when frameCount is exactly 2.
     */
    public final boolean faceHero()
    {
        // savedFrame is written before any check, so the close paths restore the frame the NPC had
        // even when it does not turn.
        savedFrame = eventData.frame;
        if(eventData.frameCount > 2)
        {
            switch(this.scene.pendingMove)
            {
                case -2: 
                    eventData.frame = 0;
                    break;
                case -1: 
                    eventData.frame = 1;
                    break;
                case -3: 
                    eventData.frame = 3;
                    break;
                case -4: 
                    eventData.frame = 2;
                    break;
                default:
                    return false;
            }
        } else
        if(eventData.frameCount == 2)
            return true;
        return false;
    }
    /**
     * Shows messages like drawRewardText. After the last line, world 5 with storyFlag 1 re-wraps
     * message at screen width minus 20 and switches to mode 7. Other worlds return to 0.
     */
    public final void drawMessage(Graphics graphics)
    {
        int width = UiHelper.font.stringWidth(messages[messageIndex]);
        int height = UiHelper.font.getHeight();
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        int x = ScreenSize.centerX - width / 2;
        int y = ScreenSize.centerY - height / 2;
        graphics.setColor(0xcc600);
        graphics.fillRect(x - 10, y - 4, width + 20, height + 8);
        graphics.setColor(0xffff00);
        graphics.fillRect(x - 9, y - 3, width + 18, height + 6);
        graphics.setColor(0, 128, 128);
        graphics.fillRect(x - 8, y - 2, width + 16, height + 4);
        graphics.setColor(0xffffff);
        graphics.setClip(ScreenSize.centerX - width / 2, ScreenSize.centerY - 7, width, height);
        graphics.drawString("" + messages[messageIndex], ScreenSize.centerX, ScreenSize.centerY - 7, 17);
        if(this.scene.frameCounter > 15)
        {
            messageIndex++;
            this.scene.frameCounter = 0;
            if(messageIndex == messages.length)
            {
                messageIndex = 0;
                this.scene.pendingMove = 0;
                int nextPhase;
                if(GameState.worldIndex == 5 && GameState.storyFlag == 1)
                {
                    // textLines is emptied first, so the wrapped message replaces any earlier
                    // lines instead of being appended to them.
                    this.scene.textLines.removeAllElements();
                    UiHelper.wrapText(this.scene.textLines, this.scene.message, ScreenSize.screenWidth - 20, 0);
                    // scrollBound is the height of the wrapped text. Example: 5 lines at a
                    // fontLineHeight of 14 give 70.
                    this.scene.scrollBound = this.scene.textLines.size() * UiHelper.fontLineHeight;
                    nextPhase = 7;
                } else
                {
                    nextPhase = 0;
                }
                GameScene.phase = nextPhase;
            }
        }
    }
    /**
     * linkedEvent "0" means no linked entry. When the linked entry is in state 6, it becomes state
     * 7, so the rewards are granted once. The rewards are turned into messages and mode 6 shows
     * them. Code 0 has no branch here, so its message stays null.
     */
    public final void grantRewards()
    {
        if(!eventData.linkedEvent.equals("0"))
        {
            EventEntry entry = (EventEntry)this.host.eventTable.get(eventData.linkedEvent);
            if(entry.state == 6)
            {
                eventData.frame = 2;
                if(entry.state == 6) {
                    entry.state = 7;
                }
                // With no rewards, messages and messageIndex keep their previous contents, yet
                // phase still becomes 6.
                int rewardCount = entry.rewards.length;
                if(rewardCount != 0)
                {
                    messageIndex = 0;
                    messages = null;
                    messages = new String[rewardCount];
                    for(int i = 0; i < rewardCount; i++)
                    {
                        // Example: rows {1, 30} and {specialBaseId, 2} give a money line for 30
                        // and a line naming specialNames[0] with x2, and they raise money by 30.
                        if(entry.rewards[i][0] == 1)
                        {
                            messages[i] = "获得金钱x" + entry.rewards[i][1];
                            GameState.money += entry.rewards[i][1];
                        }
                        else if(entry.rewards[i][0] > 1 && entry.rewards[i][0] < GameState.player.potionBaseId)
                        {
                            addItemSlot(i, entry);
                            messages[i] = "获得" + this.host.itemTable.names[entry.rewards[i][0] - GameState.player.gearBaseId] +
                                           "x" + entry.rewards[i][1];
                        }
                        else if(entry.rewards[i][0] > GameState.player.gearLastId && entry.rewards[i][0] < GameState.player.specialBaseId)
                        {
                            addStackItem(i, entry);
                            messages[i] = "获得" + this.host.itemTable.names[entry.rewards[i][0] - GameState.player.gearBaseId] +
                                           "x" + entry.rewards[i][1];
                        }
                        else if(entry.rewards[i][0] >= GameState.player.specialBaseId)
                        {
                            addItem(i, entry);
                            messages[i] = "获得" + this.host.itemTable.specialNames[entry.rewards[i][0] - GameState.player.specialBaseId] +
                                           "x" + entry.rewards[i][1];
                        }
                    }
                }
                this.scene.frameCounter = 0;
                GameScene.phase = 6;
            }
        }
    }
    /**
     * Exit ids start at 11, so exitId 11 reads exitRows[0]. Each row holds room, area and the
     * linked event id, where 0 means none.
     */
    public final void takeExit(int exitId)
    {
        // Example: exitId 13 reads exitRows[2]. A zero third column means there is no linked
        // event, so the exit always works.
        if(this.scene.script.exitRows[exitId - 11][2] == 0)
        {
            if(this.scene.script.exitRows[exitId - 11][0] == 0)
            {
                // World 0 opens scene 3 with area + 1 as its third argument.
                int nextIndex = this.scene.script.exitRows[exitId - 11][1] + 1;
                GameState.entryMode = 1;
                GameCanvas.loadStep = 0;
                GameCanvas.changeScreen(3, 0, nextIndex);
            } else
            {
                // Leaving for a non-zero world sets entryMode 6 and resets frameCounter before the
                // bag check.
                GameState.entryMode = 6;
                this.scene.frameCounter = 0;
                // Scans a packed bag and stops at the end or at the first empty slot.
                if(GameState.bag[0] != null)
                {
                    int checkIndex = 0;
                    do
                    {
                        if(checkIndex >= GameState.bag.length) {
                            break;
                        }
                        // A bag item with id 47 while storyStep is 0 opens scene 7 once, because
                        // storyStep becomes 1.
                        if(GameState.bag[checkIndex] != null && GameState.bag[checkIndex].id == 47 && GameState.storyStep == 0)
                        {
                            GameCanvas.changeScreen(7, 2, 3);
                            GameState.storyStep = 1;
                            return ;
                        }
                        if(++checkIndex == GameState.bag.length || GameState.bag[checkIndex] == null) {
                            break;
                        }
                    } while(true);
                }
                // worldIndex and areaIndex come from the exitId row, but the changeScreen
                // arguments come from the scene.moveResult row. The two agree only when exitId
                // equals moveResult.
                GameState.worldIndex = this.scene.script.exitRows[exitId - 11][0];
                GameState.areaIndex = this.scene.script.exitRows[exitId - 11][1];
                GameCanvas.loadStep = 0;
                GameCanvas.changeScreen(0, this.scene.script.exitRows[this.scene.moveResult - 11][0], this.scene.script.exitRows[this.scene.moveResult - 11][1]);
            }
        } else
        {

            // The linked event is looked up by its number written as a decimal string.
            EventEntry target = (EventEntry)this.host.eventTable.get(Integer.toString(this.scene.script.exitRows[exitId - 11][2]));

            // A linked event in state 2 allows travel. State 3 reloads the hero map for facing
            // and switches to mode 8. Any state other than 1 ignores the exit.
            if(target.state == 2)
            {
                if(this.scene.script.exitRows[exitId - 11][0] == 0)
                {
                    int nextIndex = this.scene.script.exitRows[exitId - 11][1] + 1;
                    GameState.entryMode = 1;
                    GameCanvas.loadStep = 0;
                    GameCanvas.changeScreen(3, 0, nextIndex);
                    return ;
                }
                GameState.entryMode = 6;
                this.scene.frameCounter = 0;

                GameCanvas.loadStep = 0;
                GameState.worldIndex = this.scene.script.exitRows[exitId - 11][0];
                GameState.areaIndex = this.scene.script.exitRows[exitId - 11][1];
                GameCanvas.changeScreen(0, GameState.worldIndex, GameState.areaIndex);
                return ;
            }

            if(target.state == 3)
            {
                this.scene.frameCounter = 0;
                this.scene.pendingMove = 0;
                this.scene.hero.setFrameSequence(this.scene.walkFrames[this.scene.facing]);
                GameScene.phase = 8;
                return ;
            }
            if(target.state != 1) {
                return ;
            }
            // State 1: the requirements are counted, and each cost the player can meet is taken as
            // soon as it is counted, with a popup line recording it.
            int checkCount = 0;
            if(target.requires[2].length > 0)
            {
                for(int j = 0; j < target.requires[2].length; j++)
                {
                    if(((EventEntry)this.host.eventTable.get(target.requires[2][j])).state == target.requireStates[2][j]) {
                        checkCount++;
                    }
                }
            }
            if(target.costs.length > 0)
            {
                // popupTexts has room for every cost, but only the first popupCount entries are
                // filled, in the order the costs were taken.
                popupCount = 0;
                popupTexts = new String[target.costs.length];
                for(int k = 0; k < target.costs.length; k++)
                {
                    if(target.costs[k][0] == 1) {
                        if(GameState.money < target.costs[k][1]) {
                            continue;
                        }
                        popupTexts[popupCount] = "失去金钱x" + target.costs[k][1];
                        popupCount++;
                        GameState.money -= target.costs[k][1];
                        
                    } else
                    {
                        if(target.costs[k][0] < GameState.player.specialBaseId) {
                            continue;
                        }
                        int nameIndex = target.costs[k][0] - GameState.player.specialBaseId;
                        // Stock row nameIndex must be present and hold at least the amount.
                        // Otherwise the cost is not counted.
                        if(GameState.player.specialSlots[nameIndex][0] == 0 || GameState.player.specialSlots[nameIndex][1] == 0 || GameState.player.specialSlots[nameIndex][1] < target.costs[k][1]) {
                            continue;
                        }
                        // An item cost with amount 0 passes the stock check and counts toward
                        // checkCount, but it adds no line and removes nothing.
                        if(target.costs[k][1] != 0)
                        {
                            popupTexts[popupCount] = "失去" + this.host.itemTable.specialNames[nameIndex] + "x" + target.costs[k][1];
                            popupCount++;
                            GameState.player.removeSpecial(target.costs[k][0], target.costs[k][1]);
                        }
                    }
                    // Example: one requirement met and a money cost of 20 with 50 held gives 2 of
                    // 2. The event moves to state 2 and money drops to 30.
                    checkCount++;
                }

            }
            // If some but not all conditions count, nothing else happens: the costs already taken
            // stay taken and the state stays 1.
            if(checkCount != 0)
            {
                if(target.requires[2].length + target.costs.length == checkCount)
                {
                    // Completing also sets each entry in requires[3] to the matching state in
                    // requireStates[3], pairing them by index as the requirement lists do.
                    target.state = 2;
                    for(int l = 0; l < target.requires[3].length; l++)
                    {
                        ((EventEntry)this.host.eventTable.get(target.requires[3][l])).state = target.requireStates[3][l];
                    }

                    this.scene.frameCounter = 0;
                    popupCount = 0;
                    return ;
                }
            } else
            if(!target.failMessage.equals("NULL"))
            {
                popupTexts = null;
                popupTexts = new String[1];
                popupTexts[0] = target.failMessage;
                this.scene.frameCounter = 0;
            }
        }
    }
    /**
     * Once frameCounter passes 15, as drawRewardText does, steps to the next cost line and skips
     * "0" lines. After the last line it lets the dialog finish, and if it closes it restores frame
     * and runs checkEvents. If there are rewards it switches to mode 5, otherwise to 0.
     * costTexts must be non-null while showingCosts is set.
     */
    public final void advanceCostText()
    {
        if(showingCosts && this.scene.frameCounter > 15)
            do
            {
                costTextIndex++;
                this.scene.frameCounter = 0;
                if(costTextIndex == costTexts.length)
                {
                    showingCosts = false;
                    costTextIndex = 0;
                    costTexts = null;
                    this.scene.frameCounter = 0;
                    // textFinished is forced so that update can close the dialog now. If update
                    // returns false, the dialog stays open with showingCosts already cleared, so
                    // the next confirm goes through onKey's plain update path.
                    dialog.textFinished = true;
                    if(dialog.update())
                    {
                        dialog = null;
                        this.scene.overlayVisible = false;
                        eventData.frame = savedFrame;
                        checkEvents();
                        if(hasReward)
                        {
                            this.scene.frameCounter = 0;
                            GameScene.phase = 5;
                        } else
                        {
                            GameScene.phase = 0;
                        }
                    }
                    return ;
                }
            } while(costTexts[costTextIndex].equals("0"));
    }
    /**
     * Draws one of three things while the dialog is not suspended: the choice frame when a choice
     * is pending, the current cost line while costs show, or the dialog text. Each such paint
     * counts frame up for the onKey debounce.
     */
    public final void paintDialog(Graphics graphics)
    {
        if(!dialog.suspended)
        {
            if(dialog.awaitingChoice) {
                dialog.drawFrame(graphics);
            }else if(showingCosts) {
                drawCostText(graphics);
            } else {
                dialog.draw(graphics);
            }
            frame++;
            return ;
        }
        // A suspended dialog that is waiting ends the conversation with storyFlag 1 and phase 0.
        // Setting frame to 9 lets the next confirm pass the debounce at once.
        if(dialog.waiting)
        {
            GameState.storyFlag = 1;
            GameScene.phase = 0;
            frame = 9;
            dialog.textFinished = true;
        }
    }
    /**
     * Keys -5 and 53 confirm. Keys -3 and 52 set optionOffset to 6, and keys -4 and 54 set it to
     * 61, each clearing pendingMove. Other keys are ignored.
     */
    public final void onKey(int keyCode)
    {
        switch(keyCode)
        {

            default:
                break;

            case -5:
            case 53: // '5'
                if(frame > 6)
                {
                    frame = 0;
                    if(dialog.awaitingChoice)
                    {
                        // Offset 6 goes on to takeCosts. takeCosts also returns false for an entry
                        // without costs, and then the dialog closes straight into checkEvents.
                        if(dialog.optionOffset == 6)
                        {
                            dialog.awaitingChoice = false;
                            if(takeCosts())
                            {
                                showingCosts = true;
                                this.scene.frameCounter = 0;
                            } else
                            {
                                showingCosts = false;
                                dialog.textFinished = true;
                                if(dialog.update())
                                {
                                    dialog = null;
                                    this.scene.overlayVisible = false;
                                    eventData.frame = savedFrame;
                                    checkEvents();
                                    if(hasReward)
                                    {
                                        this.scene.frameCounter = 0;
                                        GameScene.phase = 5;
                                    } else
                                    {
                                        GameScene.phase = 0;
                                    }
                                }
                            }
                        } else
                        {
                            // Any other offset declines the choice. Clearing rewardPending keeps a
                            // later checkEvents from granting this quest's rewards.
                            dialog = null;
                            rewardPending = false;
                            this.scene.overlayVisible = false;
                            eventData.frame = savedFrame;
                            GameScene.phase = 0;
                        }
                        return ;
                    }
                    // While cost lines show, confirm does nothing; advanceCostText closes the
                    // dialog after the last line.
                    if(showingCosts) {
                        return ;
                    }
                    // A plain confirm asks the dialog to advance. A true result drops the dialog,
                    // restores the NPC frame and runs checkEvents.
                    if(dialog.update())
                    {
                        dialog = null;
                        this.scene.overlayVisible = false;
                        eventData.frame = savedFrame;
                        checkEvents();
                        if(hasReward)
                        {
                            this.scene.frameCounter = 0;
                            GameScene.phase = 5;
                        } else
                        {
                            this.scene.pendingMove = 0;
                            // These world and moveResult pairs go to mode 2 instead of closing, and
                            // worlds 8, 20 and 23 request a boss battle.
                            if(GameState.worldIndex == 2 && this.scene.moveResult == 31 && GameState.storyStep != 1)
                            {
                                GameScene.phase = 2;
                                return ;
                            }
                            if(GameState.worldIndex == 2 && this.scene.moveResult == 32)
                            {
                                GameScene.phase = 2;
                                return ;
                            }
                            if(GameState.worldIndex == 10 && this.scene.moveResult == 31)
                            {
                                GameScene.phase = 2;
                                return ;
                            }
                            if(GameState.worldIndex == 10 && this.scene.moveResult == 32)
                            {
                                GameScene.phase = 2;
                                return ;
                            }
                            if(GameState.worldIndex == 17 && this.scene.moveResult == 31)
                            {
                                GameScene.phase = 2;
                                return ;
                            }
                            if(GameState.worldIndex == 17 && this.scene.moveResult == 32)
                            {
                                GameScene.phase = 2;
                                return ;
                            }
                            if(GameState.worldIndex == 8 && this.scene.moveResult == 31 || GameState.worldIndex == 20 && this.scene.moveResult == 31)
                            {
                                host.bossBattleRequested = true;
                                return ;
                            }
                            if(GameState.worldIndex == 20 && this.scene.moveResult == 31)
                            {
                                host.bossBattleRequested = true;
                                return ;
                            }
                            if(GameState.worldIndex == 23 && this.scene.moveResult == 32)
                            {
                                host.bossBattleRequested = true;
                                return ;
                            }
                            GameScene.phase = 0;
                        }
                    }
                }
                break;

            case -3:
            case 52: // '4'
                dialog.optionOffset = 6;
                this.scene.pendingMove = 0;
                break;

            case -4:
            case 54: // '6'
                dialog.optionOffset = 61;
                this.scene.pendingMove = 0;
                break;
        }
    }
    // Splash screen, resource decryption and integrity checks
    private static String strings[];
    /**
     * Starts as the 652 bytes read from /_bb by the static block. loadImage replaces it with the
     * decrypted payload and clears it after building the image.
     */
    private static byte[] blob;
    /**
     * Counts how many entries of strings paint has transformed so far.
     */
    private int paintCount = 0;
    /**
     * frameDelay of 64 ms against a totalTime of 2048 ms gives 32 shown frames before run ends.
     */
    private int frameDelay;
    private long totalTime;
    /**
     * Static, so the isTampered checks read the value the splash thread built up.
     */
    private static long elapsed;
    private static MIDlet midlet;
    private Image logo;
    /**
     * The value the first byte of the resource must have.
     */
    private byte headerTag = 2;
    /**
     * RC4 state: the permutation in sBox and the indices rc4I and rc4J, carried from one crypt
     * call to the next.
     */
    private final byte[] sBox = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 state: the chaining values sha0 to sha4, the 64-byte block buffer filled up to bufLen,
     * and the 80-word schedule in words.
     */
    private int sha0;
    private int sha1;
    private int sha2;
    private int sha3;
    private int sha4;
    /**
     * Despite its name, this counts message bits, because processBlock adds 512 per 64-byte block.
     */
    private long byteCount;
    private int bufLen;
    private byte[] block;
    private int[] words;
    /**
     * Stays 0 during the splash; tick raises it to 1 when the splash thread ends.
     */
    private static int bootState = 0;
    /**
     * guard16, guard5 and guard2 are the expected values compared by isTampered0, isTampered1 and
     * isTampered2.
     */
    private static int guard0 = 1801282363;
    private static long guard1 = 19526;
    private static int guard2 = -883471376;
    private static long guard3 = 1801282363;
    private static int guard4 = -1867857405;
    private static long guard5 = 1333439271;
    private static int guard6 = -1353543019;
    private static long guard7 = 19526;
    private static int guard8 = 1333439271;
    private static long guard9 = 990928648;
    private static int guard10 = 3173045;
    private static long guard11 = 19548;
    private static int guard12 = 3173045;
    private static long guard13 = -1757983097;
    private static int guard14 = -1006729302;
    private static long guard15 = 1801282363;
    private static int guard16 = 460089801;
    private static long guard17 = 1221263407;
    private static int guard18 = -624049017;
    private static long guard19 = 1294978629;
    static {
        // Holds 20 slots, which loadImage fills from the first 80 bytes of the decrypted payload.
        strings = new String[4 + 4 + 4 + 4 + 4];
        blob = new byte[652];
        bootState = 0;
        try
        {
            // read may fill fewer than 652 bytes, and any failure is swallowed here. A missing or
            // short resource only shows up when decryptData rejects the header or the digest.
            InputStream stream = "".getClass().getResourceAsStream("/_bb");
            stream.read(blob);
            stream.close();
        }
        catch(Exception exception) { }
    }
    /**
     * Subtracts one from each char, then XORs it with its position. Example: "BC" gives 65^0 = 'A'
     * and 66^1 = 67 = 'C', so "AC".
     */
    private String decodeString(String s)
    {
        char[] result = new char[s.length()];
        s.getChars(0, s.length(), result, 0);
        int shift = 0;
        for(int i = 0; i < result.length; i++)
        {
            result[i] = (char)((result[i] - 1) ^ shift++);
        }

        return new String(result);
    }
    /**
     * RC4 keystream step. Because rc4I and rc4J are saved at the end, consecutive calls continue
     * one keystream, and initCipher must run first.
     */
    private void crypt(byte[] src, int srcOff, byte[] dest, int destOff, int length)
    {
        int i = rc4I;
        int j = rc4J;
        for(int k = 0; k < length; k++)
        {
            i = i + 1 & 0xff;
            j = (j + sBox[i]) & 0xff;

            byte tmp = sBox[i];
            sBox[i] = sBox[j];
            sBox[j] = tmp;
            dest[destOff + k] = (byte)(src[srcOff + k] ^ sBox[(sBox[i] + sBox[j]) & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }
    /**
     * Folds the bytes from last to first with h = h*147 ^ byte, starting at 147. Example: "A"
     * gives 147*147 = 21609, and 21609 ^ 65 = 21544.
     */
    private static final int hashString(String s)
    {
        byte data[] = s.getBytes();
        int h = 147;
        try
        {
            for(int i = data.length; i > 0; )
                h = h * 147 ^ data[--i];
        }
        catch(Exception exception)
        {
        }
        return h;
    }
    /**
     * Returns 0 until bootState reaches 1, after which it returns the system clock.
     */
    public static long currentTime()
    {
        long time = 0L;
        if(bootState >= 1)
            time = System.currentTimeMillis();
        return time;
    }
    /**
     * Returns null until bootState reaches 1. With a class, the path is resolved through that
     * class. Without one, a leading slash is added, so "a.png" and "/a.png" load the same absolute
     * resource.
     */
    public static InputStream openResource(Class clazz, String path)
    {
        InputStream stream = null;
        if(bootState >= 1)
            if(clazz != null)
            {
                stream = clazz.getResourceAsStream(path);
            } else
            {
                if(!path.startsWith("/"))
                    path = "/" + path;
                stream = "".getClass().getResourceAsStream(path);
            }
        return stream;
    }
    /**
     * RC4 key schedule. key must be non-empty because of the modulo, and the indices restart at 0,
     * so every new key starts a fresh keystream.
     */
    private void initCipher(byte[] key)
    {
        int j;
        for(j = 0; j < 256; j++)
            sBox[j] = (byte)j;

        j = 0;
        for(int i = 0; i < 256; i++)
        {
            j = j + sBox[i] + key[i % key.length] & 0xff;

            byte tmp = sBox[i];
            sBox[i] = sBox[j];
            sBox[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }
    /**
     * Loads the SHA-1 initial values and allocates block and words. finishDigest frees both, so
     * each digest has to begin here.
     */
    private final void initDigest()
    {
        sha0 = 0x67452301;
        sha1 = 0xefcdab89;
        sha2 = 0x98badcfe;
        sha3 = 0x10325476;
        sha4 = 0xc3d2e1f0;
        byteCount = 0L;
        bufLen = 0;
        block = new byte[64];
        words = new int[80];
    }
    /**
     * Big-endian store. Example: 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void writeInt(byte[] dst, int offset, int value)
    {
        dst[offset] = (byte)(value >>> 24);
        dst[offset + 1] = (byte)(value >>> 16);
        dst[offset + 2] = (byte)(value >>> 8);
        dst[offset + 3] = (byte)value;
    }
    /**
     * SHA-1 compression of the 64 bytes at offset: 16 words are read big-endian, expanded to 80
     * with a 1-bit rotate, and then run through four stages of 20 rounds each.
     */
    private void processBlock(byte[] block, int offset)
    {
        int w[] = words;
        for(int i = 0; i < 16; i++)
        {
            w[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            offset += 4;
        }

        for(int i = 16; i < 80; i++)
        {
            int tmp2 = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = tmp2 << 1 | tmp2 >>> 31;
        }

        int a = sha0;
        int b = sha1;
        int c = sha2;
        int d = sha3;
        int e = sha4;

        int i;
        for(i = 0; i < 20; i++)
        {
            int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }

        for(; i < 40; i++)
        {
            int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }

        for(; i < 60; i++)
        {
            // The subtracted constants here and in the last stage are the third and fourth SHA-1
            // round constants written as negative ints.
            int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }

        for(; i < 80; i++)
        {
            int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }

        sha0 += a;
        sha1 += b;
        sha2 += c;
        sha3 += d;
        sha4 += e;
        byteCount += 512L;
    }
    /**
     * Pads the tail with 0x80 and zeros, then puts the 64-bit bit count into the last 8 bytes.
     * Example: with 60 bytes buffered, i is 61 after the 0x80, which is over 56, so an extra block
     * is processed. A later call only rewrites the stored values.
     */
    private final void finishDigest(byte[] dst, int offset)
    {
        byte buffer[] = block;
        if(buffer != null)
        {
            int i = bufLen;
            long total = byteCount + (long)(i << 3);
            buffer[i++] = -128;
            if(i > 56)
            {
                for(; i < 64; buffer[i++] = 0) { }
                processBlock(buffer, 0);
                i = 0;
            }
            for(; i < 56; buffer[i++] = 0) { }
            writeInt(buffer, 56, (int)(total >> 32));
            writeInt(buffer, 60, (int)total);
            processBlock(buffer, 0);
            block = null;
            words = null;
        }
        writeInt(dst, offset, sha0);
        writeInt(dst, offset + 4, sha1);
        writeInt(dst, offset + 8, sha2);
        writeInt(dst, offset + 12, sha3);
        writeInt(dst, offset + 16, sha4);
    }
    /**
     * Finishes the running digest and returns its 20 bytes; initDigest is needed before the next
     * use.
     */
    private final byte[] digest()
    {
        byte result[] = new byte[20];
        finishDigest(result, 0);
        return result;
    }
    /**
     * Example: with bufLen 10 and 100 new bytes, 54 complete the buffered block, which is
     * processed; the 46 left are under 64, so they are copied in and bufLen becomes 46.
     */
    private final void updateDigest(byte[] data, int offset, int length)
    {
        if(bufLen > 0)
        {
            int skip = 64 - bufLen;
            if(length >= skip)
            {
                System.arraycopy(data, offset, block, bufLen, skip);
                processBlock(block, 0);
                bufLen = 0;
                offset += skip;
                length -= skip;
            }
        }
        for(; length >= 64; length -= 64)
        {
            processBlock(data, offset);
            offset += 64;
        }

        System.arraycopy(data, offset, block, bufLen, length);
        bufLen += length;
    }
    /**
     * Ends the splash phase by raising bootState, which unlocks the methods that check it.
     */
    private void tick()
    {
        bootState++;
    }
    /**
     * Big-endian read. Example: the bytes 0, 0, 1, 2 give 258.
     */
    private static int readInt(byte src[], int offset)
    {
        return (src[offset] & 0xff) << 24 | (src[offset + 1] & 0xff) << 16 | (src[offset + 2] & 0xff) << 8 | src[offset + 3] & 0xff;
    }
    // SHA-1 keyed RC4 decryption of the packed resource, verified by a trailing SHA-1
    private byte[] decryptData(byte data[], byte key[])
    {
        // Despite the names, key holds the resource and data holds the 16 derived bytes. The RC4
        // key is the SHA-1 of key bytes 1 to 7 followed by data, and bytes from 8 on are
        // decrypted. Example: 652 bytes give a 644-byte plain, whose last 20 bytes are the check
        // digest.
        int expectedSize = key.length;
        byte output[] = null;

        if(expectedSize < 36 || key[0] != headerTag)
            throw new IllegalArgumentException();

        initDigest();
        updateDigest(key, 1, 4 + 3);
        updateDigest(data, 0, data.length);
        initCipher(digest());
        byte plain[] = new byte[expectedSize - 4 - 4];
        crypt(key, 4 + 4, plain, 0, plain.length);
        initDigest();
        updateDigest(key, 0, 4 + 4);
        updateDigest(plain, 0, plain.length - 20);
        byte check[] = digest();

        // The check covers the first 8 resource bytes plus the plain text without its last 20
        // bytes. Any mismatch throws.
        for(int i = 0; i < check.length; i++)
            if(check[i] != plain[plain.length - 20 + i])
                throw new IllegalArgumentException();

        int plainSize = readInt(plain, 0);
        int marker = readInt(plain, 4);

        // plainSize must be at least plain.length - 28, or the copy below throws. Example: a
        // 644-byte plain copies 616 bytes. loadKey catches the exception.
        output = new byte[plainSize];
        if(marker != -1)
        {
            throw new IllegalArgumentException();
        } else
        {
            System.arraycopy(plain, 4 + 4, output, 0, plain.length - 8 - 20);
            return output;
        }
    }
    /**
     * Builds the 16 derived bytes from the first 8 bytes of each of two decoded strings. Any
     * exception, including a rejected resource, makes it return null.
     */
    private byte[] loadKey()
    {
        byte result[] = null;
        try
        {
            byte data1[] = new byte[16];
            System.arraycopy(decodeString("1:2g8178").getBytes(), 0, data1, 0, 8);
            System.arraycopy(decodeString("b7h4cbh7").getBytes(), 0, data1, 8, 8);
            result = decryptData(data1, blob);
        }
        catch(Exception exception) { }
        return result;
    }
    /**
     * The payload starts with 20 big-endian ints, stored as decimal strings, and the rest is the
     * image. Any failure, such as a null payload, ends the MIDlet.
     */
    private void loadImage()
    {
        try
        {
            blob = loadKey();
            int offset = 0;
            for(int i = 0; i < strings.length; i++)
            {
                strings[i] = "" + ((blob[offset] & 0xff) << 24 | (blob[offset + 1] & 0xff) << 16 | (blob[offset + 2] & 0xff) << 8 | blob[offset + 3] & 0xff);
                offset += 4;
            }

            logo = Image.createImage(blob, offset, blob.length - offset);
            blob = null;
            if(logo == null) {
                midlet.notifyDestroyed();
            }
        }
        catch(Exception exception)
        {
            blob = null;
            midlet.notifyDestroyed();
        }
    }
    /**
     * Draws the text in black shifted one pixel up, left, right and down, then in white on top,
     * giving outlined text. Anchor 20 is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y)
    {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, 20);
    }
    /**
     * Returns null while bootState is below 1 or when nothing is current.
     */
    public static Displayable currentDisplayable()
    {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (bootState < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }
    /**
     * Returns true when guard16 differs from hashString(strings[16]) minus elapsed. The result
     * depends on how many strings paint has transformed and on elapsed at call time.
     */
    public static boolean isTampered0()
    {
        return guard16 != hashString(strings[23 - 7]) - elapsed;
    }
    /**
     * Same comparison for strings[5] and guard5.
     */
    public static boolean isTampered1()
    {
        return guard5 != hashString(strings[23 - 18]) - elapsed;
    }
    /**
     * Same comparison for strings[2] and guard2.
     */
    public static boolean isTampered2()
    {
        return guard2 != hashString(strings[23 - 21]) - elapsed;
    }
    /**
     * midlet must be a GameMIDlet, or the cast throws; run catches and ignores that.
     */
    public void destroyGame() throws Exception
    {
        ((GameMIDlet)midlet).reset();
        ((GameMIDlet)midlet).resume();
    }
    /**
     * Order matters: elapsed is reset and midlet stored before loadImage, which may call
     * notifyDestroyed on it. The canvas becomes current only after loading.
     */
    public EventScreen(MIDlet gamemidlet, int width, int height)
    {
        super();

        frameDelay = 64;
        totalTime = 2048L;
        elapsed = 0L;
        midlet = gamemidlet;
        loadImage();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);

    }
    /**
     * Starts the splash thread; run ends it on its own after totalTime.
     */
    public void start2()
    {
        (new Thread(this)).start();
    }
    public void run()
    {
        while(elapsed < totalTime) 
        {
            // While the canvas is not shown, elapsed does not grow, so the splash time counts only
            // shown frames.
            if (isShown())
            {
                long start = System.currentTimeMillis();
                updateFrame();
                repaint();
                serviceRepaints();
                int elapsedTime = (int)(System.currentTimeMillis() - start);
                // Sleeps for the rest of the 64 ms frame. Example: a 20 ms paint sleeps 44 ms.
                // Either way elapsed grows by frameDelay.
                if(elapsedTime < frameDelay)
                {
                    try
                    {
                        Thread.sleep(frameDelay - elapsedTime);
                    }
                    catch(Exception exception) { }
                    elapsed += frameDelay;
                    continue;
                }
                elapsed += frameDelay;
            }
        }
        // bootState reaches 1 only after the loop, so the gated methods stay locked for the whole
        // splash.
        tick();
        try
        {
            destroyGame();
        }
        catch(Exception exception)
        {
        }
    }
    /**
     * Before bootState reaches 1, each paint transforms one more entry of strings and draws the
     * logo centred on black. Afterwards it draws nothing.
     */
    public void paint(Graphics g)
    {
        if (bootState < 1)
        {
            if (paintCount < strings.length)
            {
                strings[paintCount] = decodeString(strings[paintCount]);
                paintCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (logo != null) {
                g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
    }

}
