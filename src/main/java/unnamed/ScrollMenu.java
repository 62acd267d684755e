package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu {

    public static Image upArrowImage;

    // Identifica o menu atual.
    public int menuType;

    // Itens do menu atual.
    public int[] itemIds;

    public String[] itemLabels;

    // Dimensões (largura e altura) dos itens do menu.
    private int[][] itemBounds;

    // Item atualmente selecionado.
    public int selectedIndex;

    // Índice do primeiro item visível.
    public int firstVisible;

    // Número de itens visíveis do menu.
    public int visibleCount;

    // Altura total do menu.
    public int totalHeight;

    // Posição de deslocamento da rolagem do menu.
    public int scrollY;

    // Altura atual do destaque do item selecionado.
    public int highlightHeight;

    public ScrollMenu() {
        loadImages();
    }

    /**
     * Carrega as imagens usadas pelo menu.
     */
    private static void loadImages() {
        try {
            // The image is loaded once and shared across instances. If loading fails it stays
            // null, and the arrows are simply not drawn.
            if (upArrowImage == null) upArrowImage = Image.createImage("/menuArrows_up.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cria um menu de itens de acordo com seu tipo.
     *
     * @param itemType Tipo do menu a ser criado.
     */
    private int[] buildItemIds(int itemType) {
        int[] itemIds = null;
        int visibleLimit = 0;
        switch (itemType) {
            case 0: {
                // Um item para cada código de idioma.
                itemIds = new int[SaboresCanvas.languageCodes.length];
                for (int i = 0; i < SaboresCanvas.languageCodes.length; i++) {
                    switch (SaboresCanvas.languageCodes[i]) {
                        case 0: itemIds[i] = 1; break;
                        case 1: itemIds[i] = 2; break;
                        case 2: itemIds[i] = 3; break;
                        case 3: itemIds[i] = 4; break;
                        case 4: itemIds[i] = 5; break;
                        case 5: itemIds[i] = 6; break;
                        case 6: itemIds[i] = 7; break;
                        case 7: itemIds[i] = 8; break;
                        // Codes outside 0 to 7 leave the id at 0, which getItemLabel answers with
                        // its default text.
                        default: break;
                    }
                }
                visibleLimit = 4;
            } break;

            case 1: {
                // With a single language code, item 15 is left out.
                itemIds = (SaboresCanvas.languageCodes.length == 1) ? new int[] {
                        10,
                        11,
                        12,
                        14,
                        13,
                } : new int[] {
                        10,
                        11,
                        12,
                        14,
                        13,
                        15,
                };
                visibleLimit = 3;
            } break;

            case 2: {
                itemIds = new int[] {
                        19,
                        20,
                        21
                };
                visibleLimit = 0;
            } break;

            case 3: {
                itemIds = new int[] {
                        22,
                        23,
                        24,
                        25
                };
                visibleLimit = 0;
            } break;

            case 4: {
                itemIds = new int[] {
                        26,
                        27,
                        28,
                        29,
                        30
                };
                visibleLimit = 0;
            } break;

            case 5: {
                itemIds = new int[] {
                        31,
                        32,
                        33
                };
                visibleLimit = 0;
            } break;

            // Unknown types return null without changing visibleCount.
            default: return null;
        }

        // Estipula o número limite de ítens visíveis do menu.
        if (visibleLimit == 0) visibleCount = itemIds.length;
        else {
            // A limit of 0, or one not smaller than the item count, shows every item. Case 1 with
            // six items and a limit of 3 shows 3.
            if (visibleLimit < itemIds.length && visibleLimit > 0) visibleCount = visibleLimit;
            else visibleCount = itemIds.length;
        }

        return itemIds;
    }

    /**
     * Adquire o texto de um item de menu de acordo com sua chave de identificação.
     * @param menuItem ID do item do menu.
     * @return Texto contido neste menu.
     */
    public static String getItemLabel(int menuItem) {
        switch (menuItem) {

            case 1: return SaboresCanvas.textBundle.getString(0);
            case 2: return SaboresCanvas.textBundle.getString(1);
            case 3: return SaboresCanvas.textBundle.getString(2);
            case 4: return SaboresCanvas.textBundle.getString(3);
            case 5: return SaboresCanvas.textBundle.getString(4);
            case 6: return SaboresCanvas.textBundle.getString(5);
            case 7: return SaboresCanvas.textBundle.getString(6);
            case 8: return SaboresCanvas.textBundle.getString(7);

            case 10: return SaboresCanvas.textBundle.getString(12);
            case 11: return SaboresCanvas.textBundle.getString(13);
            // The sound state is read only when labels are built, so refreshLabels or setMenu must
            // run again after toggling musicOn.
            case 12: {

                // Define a exibição de informação a partir do som ativado/desativado.
                String state2 = SaboresCanvas.textBundle.getString(17);
                String state1 = SaboresCanvas.getText(SaboresCanvas.musicOn ? 18 : 19);
                return state2 + ": " + state1;
            }

            case 13: return SaboresCanvas.textBundle.getString(21);
            case 14: return SaboresCanvas.textBundle.getString(22);
            case 15: return SaboresCanvas.textBundle.getString(49);

            case 19: return SaboresCanvas.textBundle.getString(28);
            case 20: return SaboresCanvas.textBundle.getString(29);
            case 21: return SaboresCanvas.textBundle.getString(30);

            case 22: return SaboresCanvas.textBundle.getString(31);
            case 23: return SaboresCanvas.textBundle.getString(32);
            case 24: return SaboresCanvas.textBundle.getString(33);
            case 25: return SaboresCanvas.textBundle.getString(34);

            case 26: return SaboresCanvas.textBundle.getString(35);
            case 27: return SaboresCanvas.textBundle.getString(36);
            case 28: return SaboresCanvas.textBundle.getString(37);
            case 29: return SaboresCanvas.textBundle.getString(38);
            case 30: return SaboresCanvas.textBundle.getString(39);

            case 31: return SaboresCanvas.textBundle.getString(40);
            case 32: return SaboresCanvas.textBundle.getString(41);
            case 33: return SaboresCanvas.textBundle.getString(42);

            default:

                // Caso haja um item desconhecido ou não definido especiticamente,
                // retornará uma mensagem padrão indicando o problema.
                return "MENU ITEM INDEFINIDO";
        }
    }

    /**
     * Renova textos do menu de acordo com as mudanças de idioma.
     */
    public final void refreshLabels() {

        // Inializa as labels de itens do menu de acordo com o seu tamanho total.
        itemLabels = new String[itemIds.length];

        for (int i = 0; i < itemIds.length; i++) itemLabels[i] = getItemLabel(itemIds[i]);

        // New texts wrap differently, so the sizes are measured again at the next draw.
        totalHeight = -1;
    }

    /**
     * Define o menu atual e ajusta os recursos necessários.
     */
    public final void setMenu(int menuType) {

        // Carrega as imagens para o menu escolhido.
        loadImages();

        this.menuType = menuType;

        // Reseta a seleção a partir do começo do menu.
        selectedIndex = firstVisible = 0;

        // Define os identificadores dos itens do menu.
        itemIds = buildItemIds(this.menuType);

        // Inializa as labels de itens do menu de acordo com o seu tamanho total.
        itemLabels = new String[itemIds.length];

        // Preenche as labels do novo menu de acordo com os IDs determinados.
        for (int i = 0; i < itemIds.length; i++) itemLabels[i] = getItemLabel(itemIds[i]);

        // -1 means the sizes are not measured yet. The next drawItems or drawAnimated call
        // measures them, because only the draw calls know the button width and fonts. Any change
        // to the items must reset this, or old itemBounds are reused.
        totalHeight = -1;
    }

    /**
     * Desenha as labels do menu em uma única posição horizontal.
     */
    public final void drawItems(Graphics g, Image buttonSelected, Image buttonUnselected, int anchorX, int anchorY, int spacingY, int unselectedFontIndex, int selectedFontIndex) {
        // menuType -1 means nothing is drawn. setMenu never sets this itself.
        if (menuType == -1) return;

        // Calcula as dimensões se ainda não tiver feito.
        if (totalHeight == -1) {

            // Calcula a largura e altura dos itens do menu.
            computeBounds(buttonSelected.getWidth(), unselectedFontIndex);

            // Calcula a altura total do menu.
            totalHeight = (buttonSelected.getHeight() * visibleCount) + (spacingY * (visibleCount - 1));
        }

        // Define a fonte dos itens não selecionados.
        FontManager.setFont(unselectedFontIndex);

        // Starts half of totalHeight above anchorY so the block of buttons is centred on it.
        int itemY = anchorY - (totalHeight >> 1);
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {

            // Alinha a posição vertical para o centro do botão e do texto respectivamente.
            int textY = ((itemY + (buttonSelected.getHeight() >> 1)) - (itemBounds[i][1] >> 1));

            // Desenha o botão selecionado ou não.
            SaboresCanvas.drawImageAnchored(g, i == selectedIndex ? buttonSelected : buttonUnselected, anchorX - (buttonSelected.getWidth() >> 1), itemY, 0);

            // Desenha o texto com a quebra de linha automatizada.
            SaboresCanvas.font.drawWrapped(g, itemLabels[i], anchorX, textY, 1, buttonSelected.getWidth(), 0, i == selectedIndex ? selectedFontIndex : -1);

            // Move a posição vertical para o próximo botão.
            itemY += buttonSelected.getHeight() + spacingY;
        }

        // Desenha a seta para cima acima dos itens, se houver mais que o valor limite de ítens visíveis.
        if (visibleCount < itemIds.length && firstVisible > 0 && upArrowImage != null) SaboresCanvas.drawImageAnchored(g, upArrowImage, anchorX - (upArrowImage.getWidth() >> 1), anchorY - (totalHeight >> 1) - upArrowImage.getHeight() - 5 - SaboresCanvas.wobbleAmount, 0);

        // Desenha a seta para baixo abaixo dos itens, se houver mais que o valor limite de ítens visíveis.
        if (visibleCount < itemIds.length && firstVisible + visibleCount < itemIds.length && upArrowImage != null) SaboresCanvas.drawImageSized(g, upArrowImage, anchorX - (upArrowImage.getWidth() >> 1), anchorY + (totalHeight >> 1) + SaboresCanvas.wobbleAmount, 3, 0);

        // Atualiza o deslocamento das setas.
        SaboresCanvas.updateWobble();
    }

    /**
     * Desenha o menu com animação de rolagem.
     *
     * @param g Graphics
     * @param x Posição X do item
     * @param y Posição Y do item
     * @param maxWidth Largura máxima dos itens
     * @param spacingY Espaçamento vertical
     * @param fontIndex Índice da fonte dos itens
     * @param selectedFontIndex Índice da fonte do item selecionado
     * @param scrollSpeed Velocidade da rolagem
     */
    public final void drawAnimated(Graphics g, int x, int y, int maxWidth, int spacingY, int fontIndex, int selectedFontIndex, int scrollSpeed) {
        if (menuType == -1) return;

        // Calcula as dimensões se ainda não tiver feito.
        if (totalHeight == -1) {

            // Calcula a largura e altura dos itens do menu.
            computeBounds(maxWidth, fontIndex);
            computeTotalHeight(spacingY);

            // Define as posições de rolagem atuais do menu e destaque do item.
            scrollY = y;
            // The highlight starts at the first item's height and at y, then animates toward the
            // selected item.
            highlightHeight = itemBounds[0][1];
        }

        int itemY = y;
        int speed = scrollSpeed;

        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {

            // Desenha a linha da posição.
            g.setColor(0xC48100);
            g.drawLine(x, itemY + itemBounds[i][1], x + maxWidth, itemY + itemBounds[i][1]);

            FontManager.setFont(fontIndex);

            // Desenha o texto com a quebra de linha automatizada.
            SaboresCanvas.font.drawWrapped(g, itemLabels[i], x, itemY, 0, maxWidth, 0, -1);

            if(i == selectedIndex) {
                // Desenha a rolagem e destaque do item selecionado
                if (scrollY > itemY) scrollY -= (scrollY - itemY > speed ? speed : 1);
                else if (scrollY < itemY) scrollY += (itemY - scrollY > speed ? speed : 1);

                // The height changes by only 1 per frame, so moving between items of different
                // heights animates smoothly.
                if (highlightHeight > itemBounds[i][1]) highlightHeight--;
                else if (highlightHeight < itemBounds[i][1]) highlightHeight++;

                // The clip keeps the redraw in the selected font inside the moving band, padded by
                // 2 pixels above and below. Only the part of the text that the band covers shows
                // as selected.
                g.setClip(0, scrollY - 2, SaboresCanvas.screenWidth, highlightHeight + 4);

                FontManager.setFont(selectedFontIndex);

                // Desenha o texto do item selecionado com a quebra de linha automatizada.
                SaboresCanvas.font.drawWrapped(g, itemLabels[i], x, itemY, 0, maxWidth, 0, -1);

                // Without this, every later draw in the frame would stay clipped to the band.
                SaboresCanvas.resetClip(g);
            }

            // Move a posição vertical para o próximo botão.
            itemY += itemBounds[i][1] + spacingY;
        }

        // Desenha a seta para cima acima dos itens, se houver mais que o valor limite de ítens visíveis.
        if (visibleCount < itemIds.length && firstVisible > 0 && upArrowImage != null) SaboresCanvas.drawImageAnchored(g, upArrowImage, x + (maxWidth >> 1) - (upArrowImage.getWidth() >> 1), y - upArrowImage.getHeight() - 5 - SaboresCanvas.wobbleAmount, 0);

        // Desenha a seta para baixo abaixo dos itens, se houver mais que o valor limite de ítens visíveis.
        if (visibleCount < itemIds.length && firstVisible + visibleCount < itemIds.length && upArrowImage != null) SaboresCanvas.drawImageSized(g, upArrowImage, x + (maxWidth >> 1) - (upArrowImage.getWidth() >> 1), y + totalHeight + SaboresCanvas.wobbleAmount, 3, 0);

        // Atualiza o deslocamento das setas.
        SaboresCanvas.updateWobble();
    }

    /**
     * Fills itemBounds with [0] as the wrapped width and [1] as the wrapped height of each label
     * at the given width and font. itemLabels must already be filled, so it only runs after
     * setMenu.
     */
    private void computeBounds(int maxWidth, int fontIndex) {
        if (menuType == -1) return;

        // Reinicializa o vetor que armazena as dimensões dos botões do menu.
        itemBounds = new int[itemIds.length][2];

        // Define a fonte.
        FontManager.setFont(fontIndex);

        // Iteração para calcular a largura máxima de todos os itens do menu.
        for (int i = 0; i < itemIds.length; i++) {

            // Popula o vetor com o tamanho absoluto em largura dos itens do menu.
            itemBounds[i][0] = FontManager.measureWrapped2(itemLabels[i], maxWidth);
        }

        // Iteração para calcular a altura máxima de todos os itens do menu.
        for (int i = 0; i < itemIds.length; i++) {

            // Calcula a altura dos itens do menu com base no tamanho da fonte.
            itemBounds[i][1] = SaboresCanvas.font.measureWrapped(itemLabels[i], maxWidth, 0);
        }
    }

    /**
     * Manipula a seleção do menu.
     * @param direction Direção de seleção vertical (0 para cima, 1 para baixo)
     * @return TRUE se a seleção deu a volta no menu, FALSE caso contrário
     */
    public final boolean moveSelection(int direction) {

        // Variável para verificar se o número de itens é maior do que o limite de visibilidade do menu.
        boolean scrollableMenu = (visibleCount < itemIds.length);

        // Indica se a seleção deu a volta no menu.
        boolean wrapped = false;

        // Muda a seleção do item com base na direção do cursor do D-Pad.
        if(direction == 0) {

            // Verifica se o seletor está acima da posição do primeiro item visível se houver mais itens do que os permitidos para a tela.
            if(scrollableMenu && firstVisible > 0 && selectedIndex == firstVisible) firstVisible--;

            // Move o seletor para o item acima, se ainda houver outros.
            selectedIndex--;

            // Se o seletor voltar demais por cima do primeiro item do menu, se iguala ao último índice do menu.
            if (selectedIndex < 0) {

                // Move o seletor para o último item do menu.
                selectedIndex = itemIds.length - 1;

                // The return value reports a wrap, not a plain move. Any direction other than 0 or
                // 1 changes nothing and returns false.
                wrapped = true;

                // Se o menu passar do limite máximo de itens, define o ponteiro de primeiro item visível ao limite inferior da tela.
                if (scrollableMenu) firstVisible = (itemIds.length - visibleCount);
                else firstVisible = 0;
            }

        } else if(direction == 1) {

            // Move o seletor para o item abaixo, se ainda houver outros.
            selectedIndex++;

            // Verifica se o seletor está abaixo da posição do último item visível se houver mais itens do que os permitidos para a tela.
            if(scrollableMenu && selectedIndex >= firstVisible + visibleCount && firstVisible + visibleCount < itemIds.length) firstVisible++;

            // Se o seletor passar do último item do menu, volta ao primeiro item.
            if (selectedIndex >= itemIds.length) {

                // Move o seletor para o primeiro item do menu.
                selectedIndex = firstVisible = 0;

                wrapped = true;
            }
        }

        return wrapped;
    }

    private void computeTotalHeight(int distance) {

        int total = 0;

        // Calcula a altura total do menu somando a altura de todos os itens visíveis.
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) total += itemBounds[i][1] + distance;

        // Subtrai um acréscimo da distância do cálculo da altura total.
        totalHeight = total - distance;
    }

    public final int getSelectedItem() {
        // Returns the item id from buildItemIds, not the row index.
        return itemIds[selectedIndex];
    }

    public final void reset() {
        selectedIndex = firstVisible = 0;
        // The image is static and shared by all menus. Clearing it makes the next setMenu or
        // constructor load it again.
        upArrowImage = null;
        // Drawing or refreshLabels before setMenu runs again would hit these null labels.
        itemLabels = null;
    }
}
